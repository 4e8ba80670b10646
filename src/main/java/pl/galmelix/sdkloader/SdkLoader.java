/*
 * Downloads the components listed in a remote versions file into the OS temp directory, verifies
 * them, and returns a class loader over the installed JARs. installComponents drives the run. It
 * loads the hash and signature verifiers, starts a monitor thread, and reads the versions file,
 * which also fixes the native directory. It then passes each entry that matches the VM data model
 * and OS to installComponent while updating a progress dialog. JARs land in the temp directory and
 * other files in the native directory. The class loader and dialog are static, so they are shared
 * by every instance in the VM.
 */
package pl.galmelix.sdkloader;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarException;
import java.util.jar.JarFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JFrame;

import pl.galmelix.sdkloader.jar.utils.DigestUtils;
import pl.galmelix.sdkloader.jar.utils.FileHashVerifier;
import pl.galmelix.sdkloader.jar.utils.JarSigVerifier;
import pl.galmelix.sdkloader.sentinel.SentinelMonitor;
import pl.galmelix.sdkloader.versions.dialog.SdkProgressDialog;
import pl.galmelix.sdkloader.versions.utils.FileInfoWrapper;
import pl.galmelix.sdkloader.versions.utils.VmDataModel;
import pl.galmelix.sdkloader.versions.xml.Versions;

public class SdkLoader {
    /**
     * Prefix for temporary file names and for the native directory name built in readVersionsXml.
     */
    public static final String TMP_PREFIX = "SSDK";
    private File osTmpDir = null;
    /**
     * Equals osTmpDir until readVersionsXml replaces it with a per-server, per-architecture
     * subdirectory.
     */
    private File osNativeTmpDir = null;
    private URL serverLocation = null;

    private FileHashVerifier jarHashVerifier;

    private FileHashVerifier nativeHashVerifier;

    private JarSigVerifier jarSigVerifier;

    /**
     * Static and created at most once. Every later installComponents call returns this first
     * loader, whatever JARs it installed.
     */
    private static URLSignedClassLoader urlClassLoader = null;
    /**
     * Non-null only while installComponents runs. downloadFile and installComponent check it, so
     * downloads outside that window skip progress updates.
     */
    private static SdkProgressDialog progressDlg = null;

    static {
        // Runs once at class load, so the default HTTPS socket factory is in place before any
        // download. Failures are only printed, and loading continues with the previous default.
        try {
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                System.err.println("TLS error: " + e.getMessage());
                sc = SSLContext.getInstance("SSL");
            }
            // no trust managers given: the server is checked against the platform's trusted certificates
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole file into memory in 4096-byte chunks. Both streams are closed by
     * try-with-resources, even when a read fails.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Caches are disabled so that every call fetches from the server, and redirects are not
     * followed.
     */
    private static void downloadFile(URL inputFileUrl, File outputFile) throws IOException {
        HttpURLConnection urlConn = (HttpURLConnection) inputFileUrl.openConnection();
        urlConn.setUseCaches(false);
        urlConn.setDefaultUseCaches(false);
        urlConn.setInstanceFollowRedirects(false);

        // Content length is -1 when the server does not send it, and the bar then goes
        // indeterminate. For 10000 bytes, the bar spans 0–10000 and grows by each chunk's size.
        int contentLength = urlConn.getContentLength();
        if (progressDlg != null) {
            if (contentLength >= 0) {
                progressDlg.getPBSingleFile().setMinimum(0);
                progressDlg.getPBSingleFile().setMaximum(contentLength);
                progressDlg.getPBSingleFile().setValue(0);
            } else {
                progressDlg.getPBSingleFile().setIndeterminate(true);
            }
        }

        try (BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
        ) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = bis.read(buffer)) != -1) {
                if (progressDlg != null && contentLength >= 0) {
                    progressDlg.getPBSingleFile().setValue(progressDlg.getPBSingleFile().getValue() + n);
                }
                bos.write(buffer, 0, n);
            }
        }
    }

    /**
     * Downloads the versions file and decodes it as UTF-8. It then derives the native directory as
     * prefix + hex SHA-1 of the full URL + architecture string. Different servers or VM
     * architectures therefore get separate directories under the same temp parent. The mkdir
     * result is ignored, so an existing directory is reused.
     */
    private Versions readVersionsXml(URL versionsFileURL) throws Exception {
        System.out.printf("Architektura maszyny wirtualnej JAVY: %s\n", VmDataModel.getSystemDataModel().toDetailsString());

        System.out.println("Odczytuję plik z wersjami: " + versionsFileURL.toString());
        // The temp file's suffix comes from the last path segment, e.g. a path ending in
        // versions.xml gives ".versions.xml".
        String fName = Paths.get(versionsFileURL.toURI().getPath()).getFileName().toString();
        File versionsTmpFile = File.createTempFile(TMP_PREFIX, "." + fName);
        versionsTmpFile.deleteOnExit();
        downloadFile(versionsFileURL, versionsTmpFile);
        Versions versions = Versions.decode(new String(readFileBytes(versionsTmpFile), "UTF-8"));

        byte[] versionsUrlHash = DigestUtils.digest(DigestUtils.DigestAlgo.SHA1, versionsFileURL.toString());
        final String systemArch = VmDataModel.getSystemDataModel().toString();
        final String nativeDirName = TMP_PREFIX + DigestUtils.toHex(versionsUrlHash) + systemArch;
        osNativeTmpDir = new File(versionsTmpFile.getParentFile(), nativeDirName);
        osNativeTmpDir.mkdir();
        // Only the directory name is published, not its full path.
        System.setProperty("szafirsdk.native.tmpdir", nativeDirName);

        System.out.println("Plik z wersjami odczytany.");

        return versions;
    }

    public SdkLoader(URL serverLocation) {
        this.serverLocation = serverLocation;

        // Both directories start as java.io.tmpdir until installComponents reads the versions
        // file.
        osTmpDir = new File(System.getProperty("java.io.tmpdir"));
        osNativeTmpDir = osTmpDir;
    }

    public URLSignedClassLoader installComponents(String versionsFileName) throws Exception {
        // The verifiers must exist before installComponent checks existing files or downloads.
        jarHashVerifier = FileHashVerifier.deserializeJar();
        nativeHashVerifier = FileHashVerifier.deserializeNative();
        jarSigVerifier = new JarSigVerifier();

        URL versionsURL = new URL(serverLocation, versionsFileName);

        // The monitor runs on its own thread. Any exception while creating or starting it is
        // ignored, so installation goes on.
        try {
            SentinelMonitor sentinelMonitor = new SentinelMonitor(versionsURL);
            Thread t = new Thread(sentinelMonitor);
            t.start();
        } catch (Exception ex) {}

        Versions versions = readVersionsXml(versionsURL);

        progressDlg = new SdkProgressDialog(new JFrame(), false);
        progressDlg.getPBTotal().setMinimum(0);
        // The total bar counts one step per listed entry, including entries skipped for
        // architecture or OS.
        progressDlg.getPBTotal().setMaximum(versions.getFileInfos().length);
        progressDlg.getPBTotal().setValue(0);

        List<File> jarFiles = new ArrayList<File>();
        boolean sdkBefore_1_8_3 = false;
        try {
            List<FileInfoWrapper> fileInfoWrappers = FileInfoWrapper.fromFileInfos(versions.getFileInfos());
            for (FileInfoWrapper fileInfoWrapper : fileInfoWrappers) {
                // The log shows the version, or the size when the entry has no version.
                final String info = fileInfoWrapper.getFileInfo().getVersion() != null ?
                        fileInfoWrapper.getFileInfo().getVersion() : fileInfoWrapper.getFileInfo().getSize();
                System.out.printf("Weryfikacja... %s [%s]", fileInfoWrapper.getRemoteName(), info);
                if (fileInfoWrapper.isCorrectDataModelVersion()) {
                    if (fileInfoWrapper.isCompatibileWithOS()) {
                        File installedFile = installComponent(fileInfoWrapper);
                        if (fileInfoWrapper.isJarFile()) {
                            jarFiles.add(installedFile);
                            // Set when cryptoengine.jar has no version or its version lacks
                            // "1.8.3". For example "1.8.2" sets it and "1.8.3" does not.
                            if ((fileInfoWrapper.getRemoteName().equalsIgnoreCase("cryptoengine.jar") &&
                                    (fileInfoWrapper.getFileInfo().getVersion() == null ||
                                    !fileInfoWrapper.getFileInfo().getVersion().toLowerCase().contains("1.8.3")))) {
                                sdkBefore_1_8_3 = true;
                                System.out.println(" -> cryptoengine.jar [wersja < 1.8.3]");
                            }
                        }
                    } else {
                        System.out.printf(" -> pominięty -> wersja dla innego systemu operacyjnego\n");
                    }
                } else {
                    System.out.printf(" -> pominięty -> wersja dla architektury: %s\n", fileInfoWrapper.getFileInfo().getDataModel().toDetailsString());
                }
                progressDlg.getPBTotal().setValue(progressDlg.getPBTotal().getValue() + 1);
                progressDlg.getLabelFileName().updateUI();
            }
        } finally {
            // Dialog teardown is queued on the Swing event thread and runs even when an install
            // throws.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    progressDlg.setVisible(false);
                    progressDlg.close();
                    progressDlg = null;
                }
            });
            // The copy also runs in finally, after a failure. When needed, it flattens every
            // native file into the plain temp directory, replacing files with the same name.
            if (sdkBefore_1_8_3 && !osNativeTmpDir.getName().equals(osTmpDir.getName())) {
                for (File f : osNativeTmpDir.listFiles()) {
                    File target = new File(osTmpDir, f.getName());
                    Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.out.println("Do załadowania: " + jarFiles.size() + " kontenerów JAR");

        if (urlClassLoader == null) {
            urlClassLoader = new URLSignedClassLoader(FileInfoWrapper.getURLs(jarFiles));
        }
        return urlClassLoader;
    }

    /**
     * Returns the local file unchanged when correctVersionExists accepts it. Otherwise it
     * downloads up to five times, verifies, and moves the result into place.
     */
    private File installComponent(FileInfoWrapper fileInfoWrapper) throws IOException {
        File outputDir = fileInfoWrapper.isJarFile() ? osTmpDir : osNativeTmpDir;

        File outputFile = new File(outputDir, fileInfoWrapper.getLocalName());
        boolean correctVersionExists = fileInfoWrapper.correctVersionExists(outputFile, jarHashVerifier, nativeHashVerifier, jarSigVerifier);
        if (!correctVersionExists) {

            // The dialog becomes visible only once a download is actually needed.
            if (progressDlg != null && !progressDlg.isVisible()) {
                progressDlg.setVisible(true);
            }
            URL serverFileUrl = new URL(serverLocation, fileInfoWrapper.getRemoteName());
            final int maxDownloadAttempts = 5;
            for (int tryNr = 1; tryNr <= maxDownloadAttempts; ++tryNr) {
                try {
                    System.out.printf(" -> pobieranie pliku %s [próba nr %d/%d]...", fileInfoWrapper.getRemoteName(), tryNr, maxDownloadAttempts);
                    if (progressDlg != null) {
                        progressDlg.getLabelFileName().setText(fileInfoWrapper.getRemoteName());
                        progressDlg.getLabelFileName().updateUI();
                    }

                    // Each attempt downloads to a fresh temp file, so unverified data never
                    // overwrites outputFile.
                    File tmpFile = File.createTempFile("SZAFIRSDK",".tmp");
                    tmpFile.deleteOnExit();
                    downloadFile(serverFileUrl, tmpFile);
                    System.out.print(" -> pobrany");
                    // A JAR is accepted by known hash or else by signature check. A native file
                    // must match a known hash, or a SecurityException escapes without further
                    // attempts.
                    if (fileInfoWrapper.isJarFile()) {
                        if (jarHashVerifier.contains(tmpFile)) {
                            System.out.println(" -> OK [HASH]");
                        } else {
                            try (JarFile jarFile = new JarFile(tmpFile)) {
                                jarSigVerifier.verifyFile(jarFile, fileInfoWrapper.getRemoteName());
                                System.out.println(" -> OK [SIG]");
                            }
                        }
                    } else if (!fileInfoWrapper.isNative()) {
                        System.out.println();
                    } else if (!nativeHashVerifier.contains(tmpFile)) {
                        System.out.println(" -> Błąd [HASH]");
                        throw new SecurityException("Plik " + fileInfoWrapper.getRemoteName() + " ma nieznany hash!");
                    } else {
                        System.out.println(" -> OK [HASH]");
                    }

                    // The existing file is deleted first because File.renameTo can fail when the
                    // target exists on some platforms.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    boolean libUpdated = tmpFile.renameTo(outputFile);
                    if (!libUpdated) {
                        // the rename failed: use the downloaded temporary file directly
                        outputFile = tmpFile;
                    }
                    return outputFile;
                } catch (JarException e) {
                    System.out.println(" -> Błąd [SIG]: " + e.getMessage());
                    throw e;
                } catch (IOException e) {
                    System.out.println(" -> Błąd pobierania!!!");
                    // Other I/O failures are retried. Failures on attempts 1–4 continue the loop,
                    // and the fifth failure is rethrown.
                    if (tryNr == maxDownloadAttempts) {
                        throw e;
                    }
                }
            }
        }

        // Reached only when the existing local file was accepted without a download.
        return outputFile;
    }

}
