package pl.galmelix.sdkloader.versions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import pl.galmelix.sdkloader.versions.utils.FileInfo;
import pl.galmelix.sdkloader.versions.utils.FileInfoWrapper;
import pl.galmelix.sdkloader.versions.xml.Versions;

class VersionsTest {
	private static FileInfo[] decode(String files) throws Exception {
		return Versions.decode("<Versions>" + files + "</Versions>").getFileInfos();
	}

	@Test
	void decodeKeepsBareNameAndDropsExtensionNotAllowed() throws Exception {
		FileInfo[] infos = decode("<File><Name>lib/sdk.jar</Name><Version>1.2</Version></File>"
				+ "<File><Name>tool.exe</Name><Version>1</Version></File>"
				+ "<File><Name>libcrypto.x64.so</Name><Size>10</Size><DataModel>64</DataModel></File>");
		assertEquals(2, infos.length);
		assertEquals("sdk.jar", infos[0].getName());
		assertEquals("1.2", infos[0].getVersion());
		assertEquals("10", infos[1].getSize());
	}

	@Test
	void decodeRefusesUnknownDataModelAndOtherRoot() {
		assertThrows(IllegalArgumentException.class,
				() -> decode("<File><Name>a.so</Name><Size>1</Size><DataModel>arm</DataModel></File>"));
		Exception e = assertThrows(Exception.class, () -> Versions.decode("<Files/>"));
		assertEquals("Invalid XML file", e.getMessage());
	}

	@Test
	void localNameDropsDataModelAndPrefixesJarWithHashOfItsVersion() throws Exception {
		FileInfo[] infos = decode("<File><Name>libcrypto.x64.so</Name><Size>10</Size><DataModel>x64</DataModel></File>"
				+ "<File><Name>sdk.jar</Name><Version>1</Version></File>"
				+ "<File><Name>sdk.jar</Name><Version>2</Version></File>");
		assertEquals("libcrypto.so", new FileInfoWrapper(infos[0]).getLocalName());
		String jar = new FileInfoWrapper(infos[1]).getLocalName();
		assertEquals(infos[1].getHashId() + ".sdk.jar", jar);
		assertEquals(44, infos[1].getHashId().length());
		assertNotEquals(jar, new FileInfoWrapper(infos[2]).getLocalName());
	}
}
