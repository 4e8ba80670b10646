package pl.galmelix.sdkloader.versions.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import pl.galmelix.sdkloader.jar.utils.FileHashVerifier;
import pl.galmelix.sdkloader.jar.utils.JarSigVerifier;
import pl.galmelix.sdkloader.jar.utils.JarUtils;
import pl.galmelix.sdkloader.utils.FileTypeHelper;
import pl.galmelix.sdkloader.utils.OSHelper;

/**
 * Adds local naming, OS and data-model checks, and on-disk verification around one FileInfo.
 */
public class FileInfoWrapper {
	public static final String JAR_EXT = ".JAR";
	public static final List<String> extensions = Arrays.asList(".DLL", ".DYLIB", ".SO");
	
	private FileInfo fileInfo = null;
	
	public static List<FileInfoWrapper> fromFileInfos( FileInfo[] fileInfos ) {
		List<FileInfoWrapper> fileInfoWrappers = new ArrayList<FileInfoWrapper>();
		
		for(FileInfo fileInfo : fileInfos){
			fileInfoWrappers.add(new FileInfoWrapper(fileInfo));
		}
		
		return fileInfoWrappers;
	}
	
	/**
	 * Converts each file to a file: URL in list order, for use as class path entries.
	 */
	public static URL[] getURLs( List<File> files ) throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>();
		
		for( File f : files) {
			URL url = f.toURI().toURL();
			System.out.println(" -> Wczytuje klasy z pliku: " + url.toString());
			urls.add(url);
		}
		
		return urls.toArray(new URL[0]);
	}
	
	public FileInfoWrapper( FileInfo fileInfo ) {
		setFileInfo(fileInfo);
	}
	
	private void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}
	
	public FileInfo getFileInfo() {
		return fileInfo;
	}
	
	/**
	 * Nazwa pod jaka zostanie umieszczony plik w ścieżce plików lokalnych
	 */
	public String getLocalName() {
		// For example, libcrypto.x86.dll with model x86 becomes libcrypto.dll, and a.x86.jar
		// becomes <hashId>.a.jar. Every ".x86." occurrence is replaced. The hashId prefix gives a
		// JAR with a different version or size a different local name.
		VmDataModel dataModel = fileInfo.getDataModel();
		String remoteName = getRemoteName();
		String localFileName = "";
		
		/* jezeli plik nie zawiera informacji o DataModel */
		if(dataModel.equals(VmDataModel.ANY)) {
			localFileName = remoteName;
		}
		/* dodawane sa nazwy modeli bitowych maszyny wirtualnej np. "libcrypto.x86.dll" */
		else {
			final String dataModelExt = "." + dataModel.toString() + ".";
			
			/* libcrypto.x86.so -> libcrypto.so */
			localFileName = remoteName.replace(dataModelExt, ".");
		}
		
		/* dla pliku JAR nazwa lokalna poprzedzona jest hashId */
		if(isJarFile()) {
			/* dodanie prefiksu hashId przed nazwą pliku */
			localFileName = fileInfo.getHashId() + "." + localFileName;
		}
		
		return localFileName;
	}
	
	/**
	 * Nazwa pliku pod jaka jest oferowany na serwerze
	 */
	public String getRemoteName() {
		return fileInfo.getName();
	}
	
	/**
	 * Sprawdzenie zgodnosci zaleznosci DataModel maszyny wirtualnej
	 */
	public boolean isCorrectDataModelVersion() {
		// ANY fits every JVM. Any other model must match the running JVM as
		// VmDataModel.isSystemDataModel decides.
		if(fileInfo.getDataModel().equals(VmDataModel.ANY) || VmDataModel.isSystemDataModel(fileInfo.getDataModel())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Czy plik jest typu JAR
	 */
	public boolean isJarFile() {
		return fileInfo.getName().toUpperCase().endsWith(JAR_EXT);
	}
	
	/**
	 * Czy plik jest natywny (.so, .dll, .dylib)
	 */
	public boolean isNative() {
		// The compared extension keeps its dot, so "a.dll" gives ".DLL". A name that is only an
		// extension, such as ".so", is not native.
		int dot = fileInfo.getName().lastIndexOf(".");
		if(dot > 0 && dot < fileInfo.getName().length()) {
			String fileType = fileInfo.getName().substring(dot);
			return extensions.contains(fileType.toUpperCase());
		}
		return false;
	}
	
	/**
	 * Czy plik do pobrania jest kompatybilny z systemem operacyjnym JVM 
	 */
	public boolean isCompatibileWithOS() {
		// Solaris counts as a recognised OS but matches no native type. There .dll, .so and .dylib
		// files all give false.
		boolean isInstallNeeded = true;
		
		if( OSHelper.getOS() != null ) {
			try{
				FileTypeHelper.FileType fileType = FileTypeHelper.getFromFileNameExtension(fileInfo.getName());
				
				if(FileTypeHelper.FileType.NON_DETERMINED.equals(fileType)
						|| (OSHelper.isWindows() && FileTypeHelper.FileType.DLL.equals(fileType)) 
						|| (OSHelper.isUnix() && FileTypeHelper.FileType.SO.equals(fileType))
						|| (OSHelper.isMac() && FileTypeHelper.FileType.DYLIB.equals(fileType))) {
					
					isInstallNeeded = true;
				}
				else {
					isInstallNeeded = false;
				}
			}
			catch(Exception e) {
				System.out.printf(" -> niepoprawne odczytanie kompatybilności z systemem operacyjnym");
				isInstallNeeded = true;
			}
		}
		
		/* metoda zwraca FALSE tylko dla pliku natywnego niezgodnego z rozpoznanym systemem operacyjnym */
		return isInstallNeeded;
	}

	/**
	 *
	 * Metoda testuje czy podany plik z dysku lokalnego istnieje i jest w wymaganej wersji. Jezeli test potwierdzi,
	 * ze plik nie istnieje lub jest nieprawidlowy, wowczas zwracane jest {@code false}.
	 *
	 * Jezeli plik nie ma wersji, sprawdzany jest tylko jego rozmiar. Dla plikow JAR weryfikowany jest
	 * dodatkowo hash lub podpis cyfrowy.
	 *
	 * */
	public boolean correctVersionExists(File localFile, FileHashVerifier jarHashVerifier, FileHashVerifier nativeHashVerifier, JarSigVerifier jarSigVerifier) {
		// Checks run cheapest first: existence, then version or size, then hash or signature only
		// if the earlier check passed.
		if(!localFile.exists()) {
			System.out.println(" -> brak pliku na dysku lokalnym");
			return false;
		}

		/* Jeżeli plik ma wersję sprawdzana jest tylko wersja */
		boolean correctVersion = false;
		if(fileInfo.getVersion() == null) {
			/* plik nie zawiera informacji o wersji - sprawdzany jest rozmiar */
			correctVersion = fileInfo.getSize().equals(String.valueOf(localFile.length()));
			System.out.printf(" -> rozmiar pliku na dysku lokalnym [%d bajtów] jest %s", localFile.length(), correctVersion ? "prawidłowy" : "nieprawidłowy");
		} else {
			/* plik posiada wersję */
			String localFileVersion = "";
			try {
				localFileVersion = JarUtils.getJarVersion(localFile);
			} catch (IOException e) {
				/* jesli wystapi blad odczytu (np. uszkodzony plik) -> plik jest nieprawidlowy */
				System.out.println(" -> plik na dysku lokalnym uszkodzony, nie można zweryfikować wersji pliku JAR");
			}

			// The comparison ignores case. A null local version gives false.
			correctVersion = fileInfo.getVersion().equalsIgnoreCase(localFileVersion);
			System.out.printf(" -> wersja pliku na dysku lokalnym [%s][%d bajtów] jest %s", localFileVersion, localFile.length(), correctVersion ? "prawidłowa" : "nieprawidłowa");
		}

		/* jezeli wersja na dysku jest prawidlowa to sprawdzane jest czy plik jest zgodny ze swoim hashem */
		if(correctVersion) {

			/* w przypadku pliku .jar nalezy zweryfikowac jego hash i podpis cyfrowy */
			if(isJarFile()) {
				/* jezeli hash pliku nie jest znany, weryfikowany jest podpis cyfrowy */
				if(!jarHashVerifier.contains(localFile)) {
					// Reached only for a JAR whose hash is unknown. Only an IOException marks it
					// invalid; other exceptions reach the caller. try-with-resources closes the
					// JarFile either way.
					try (JarFile jarFile = new JarFile(localFile)) {
						jarSigVerifier.verifyFile(jarFile, localFile.getName());

						System.out.println(" -> OK [SIG]");
					} catch(IOException e) {
						correctVersion = false;
						/* plik z nieprawidlowym podpisem nie jest uznawany za poprawny */
						System.out.println(" -> Błąd [SIG]: " + e.getMessage());
					}
				}
				else {
					System.out.println(" -> OK [HASH]");
				}
			}
			/* wymagamy jedynie sprawdzenia zgodnosci hashu dla plikow natywnych */
			else {
				// Native files also need a known hash. Other non-JAR files pass on version or size
				// alone.
				if (isNative()) {
					if (nativeHashVerifier.contains(localFile)) {
						System.out.println(" -> OK [HASH]");
					} else {
						correctVersion = false;
						/* plik natywny o nieznanym hashu nie jest uznawany za poprawny */
						System.out.println(" -> Błąd [HASH]");
					}
				}else{
					System.out.println(correctVersion ? " " : " -> Błąd");
				}
			}
		}
		else {
			System.out.println(correctVersion ? " " : " -> Błąd");
		}

		return correctVersion;
	}
}
