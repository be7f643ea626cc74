/*
 * Keeps the app's resource files on the device in step with the installed APK and with a
 * server-side resource location config. Construction compares the settings stored in resloc.config
 * (APK version code, APK modification time, assets folder and chosen resolution config name) with
 * the installed APK, extracts the config matching the screen height when they differ, and parses
 * it into `config`. `startup()` must run next, on a thread with a Looper, because it creates
 * `uiThreadHandler`, which every later download path posts its results through. It prunes stale
 * files, shows a mandatory download dialog if basic files are missing, or else loads the native
 * libraries, hands the config to native code and may start a background server check. Module
 * requests, including those arriving from native code with callback pointers, find the missing
 * files and fetch them silently or through a dialog, reporting back on the UI thread and then on
 * the GL thread.
 */
package com.misarel.poseidon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.misarel.happyfish.ApplicationActivity;
import com.misarel.happyfish.R;
import com.misarel.happyfish.config.StartupConfig;
import com.misarel.happyfish.utils.LogUtils;
import com.misarel.poseidon.ResourceDownloadDialog.ResourceDownloadResultCallback;
import com.misarel.poseidon.ResourceLocationConfig.FileConfigEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ResourceLocator {

    /**
     * Pairs a resolution key such as "640x960" with the config file name listed for it; built by
     * parseResolutionsString and read by getMatchedResolution.
     */
    static class KeyValuePair {
        String key;
        String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Persisted as one comma-separated line holding file name, assets folder, version and create
     * time, in that order; parse and saveTo must keep that order, and since parse splits on every
     * comma, no stored value may itself contain a comma.
     */
    static class ConfigSettings {
        private int version;
        private long createTime;
        private String assetsFolder;
        private String resolutionLocationConfigFileName;

        /**
         * A line with fewer than four fields throws ArrayIndexOutOfBoundsException, and a
         * non-numeric version or time throws NumberFormatException; getConfigSettings catches both
         * and returns null, which makes the caller re-extract from the APK.
         */
        public static ConfigSettings parse(File f) throws IOException {
            String[] ss = FileUtils.readFileToString(f).split(",");
            ConfigSettings settings = new ConfigSettings();
            settings.resolutionLocationConfigFileName = ss[0];
            settings.assetsFolder = ss[1];
            settings.version = Integer.parseInt(ss[2]);
            settings.createTime = Long.parseLong(ss[3]);
            return settings;
        }

        public void saveTo(File f) throws IOException {
            String s = resolutionLocationConfigFileName + "," + assetsFolder + ","
                    + version + "," + createTime;
            FileUtils.writeStringToFile(f, s);
        }
    }

    /**
     * The single instance of the ResourceLocator
     */
    private static ResourceLocator instance;
    /**
     * Current parsed resource location config; set by extractApk or the constructor, and later
     * replaced only through onConfigChanged.
     */
    private ResourceLocationConfig config;
    /**
     * All of the following folders are derived from this in the constructor, before
     * ensureAndGetConfigSettings runs, because that method and extractApk read them.
     */
    private String baseFolder;
    private String resConfigFolder;
    private String configLinkFile;
    /**
     * Sibling "lib" folder of the files directory, checked for native libraries that ship with the
     * APK before falling back to downloaded copies.
     */
    private String apkLibFolder;
    private Context context;
    /**
     * In-memory copy of resloc.config; assigned in ensureAndGetConfigSettings before any other
     * member reads it.
     */
    private ConfigSettings currentSettings;
    /**
     * publish may be called from any thread; update then runs on the handler's thread, and with a
     * null handler every update is silently dropped.
     */
    public static abstract class UpdateProgressCallback {
        private Handler handler = null;

        public UpdateProgressCallback(Handler handler) {
            this.handler = handler;
        }

        public void publish(final int cur, final int max) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        update(cur, max);
                    }
                });
            }
        }

        public abstract void update(int cur, int max);
    }
    /**
     * Created in startup on the calling thread's Looper; download callbacks, dialogs and error
     * dialogs are posted through it, so those paths depend on startup having run.
     */
    private Handler uiThreadHandler;
    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Runs a non-silent check with no callback and no extra modules, so any missing files lead to
     * the mandatory download dialog.
     */
    class CheckThread extends Thread {

        @Override
        public void run() {
            check(null, null, false);
        }
    }

    private CheckThread checkThread;
    /**
     * Serializes background module fetches so that two threads do not download the same missing
     * files at once.
     */
    private Object ensureModuleLockObject = new Object();

    /**
     * ensureAndGetConfigSettings may already parse the config through extractApk; parsing is
     * repeated here only on the unchanged-APK path, where `config` is still null.
     */
    private ResourceLocator(Context context, UpdateProgressCallback progress) throws Exception {
        PerformanceLogger.log("init");
        this.context = context;
        this.baseFolder = MetaInfo.getFilesDir();
        resConfigFolder = baseFolder + "/resConfig";
        apkLibFolder = baseFolder + "/../lib";
        configLinkFile = resConfigFolder + "/resloc.config";
        ConfigSettings settings = ensureAndGetConfigSettings(progress);

        PerformanceLogger.log("after ensureAndGetConfigSettings");

        if (config == null) {
            // The same two setters precede parse in extractApk, so both paths parse with identical
            // folder settings.
            ResourceLocationConfig.setAssetsFolder(this.currentSettings.assetsFolder);
            ResourceLocationConfig.setBaseFolder(baseFolder);

            //  OK, parsing settings's config file
            String resFile = resConfigFolder + '/' + settings.resolutionLocationConfigFileName;
            config = ResourceLocationConfig.parse(resFile);
        }
       PerformanceLogger.log("parse end");
       // Dumping and clearing the performance entries here makes startup's later dump begin from
       // an empty log.
       LogUtils.log("ResourceLocator init:\n" + PerformanceLogger.dumpEntries());
       PerformanceLogger.clear();
    }

    /**
     * Returns null both when resloc.config is absent and when it is unreadable or malformed; the
     * caller treats either case as a first run.
     */
    private ConfigSettings getConfigSettings() {
        try {
            File confLink = new File(configLinkFile);
            if (confLink.exists()) {
                return ConfigSettings.parse(confLink);
            }
        } catch (Exception ex) {
            LogUtils.e("Unable to getConfigPath", ex);
        }
        return null;
    }

    /**
     * Changes the in-memory name before writing, so on a write failure it returns false while
     * currentSettings already holds the new name.
     */
    private boolean updateConfigSettings(String resolutionLocationConfigFileName) {
        boolean succ = false;
        try {
            currentSettings.resolutionLocationConfigFileName = resolutionLocationConfigFileName;
            currentSettings.saveTo(new File(configLinkFile));
            succ = true;
        } catch (Exception ex) {
            LogUtils.e("Unable to write to resourceLocationConfig", ex);
        }
        return succ;
    }

    /**
     * Example: "a/b/c.cs" gives "c.cs"; with no slash lastIndexOf returns -1 and the whole string
     * comes back, and a trailing slash gives "".
     */
    static String basename(String path) {
        int p = path.lastIndexOf('/');
        return path.substring(p + 1);
    }

    /**
     * Only the first successful call builds the instance; if the constructor throws, the exception
     * is logged, null is returned, and a later call tries again.
     */
    public static ResourceLocator init(Context context, UpdateProgressCallback progress) {
        if (instance == null) {
            try {
                LogUtils.log("ResourceLocator init");
                instance = new ResourceLocator(context, progress);
            } catch (Exception ex) {
                LogUtils.e("Unable to init ResourceLocator", ex);
            }
        }
        return instance;
    }

    /**
     * Deleting the link file before re-extraction means an extraction that fails part-way leaves
     * no settings, so the next launch extracts again.
     */
    private void removeConfigSettings() {
        new File(configLinkFile).delete();
    }

    /**
     * Returns null until init has succeeded.
     */
    public static ResourceLocator getInstance() {
        return instance;
    }

    /**
     * parseResolutionsString
     *
     * @param s the format: "640x960 mac1.cs\n480x800 mac2.cs\n"
     * @return the parsed resolution / file name pairs
     */
    static List<KeyValuePair> parseResolutionsString(String s) {
        // Trace for "640x960 mac1.cs\n480x800 mac2.cs\n": space at 7 gives key "640x960", newline
        // at 15 gives "mac1.cs", i=16; space at 23 gives "480x800", newline at 31 gives "mac2.cs",
        // i=32; no space follows, so indexOf returns -1 and the loop ends with two pairs.
        List<KeyValuePair> list = new ArrayList<KeyValuePair>(10);
        int i = 0, j;
        while (true) {
            j = s.indexOf(' ', i);
            // Also stops when a space sits at index 0, so a string starting with a space yields an
            // empty list.
            if (j <= 0) {
                break;
            }
            String first = s.substring(i, j);
            i = j + 1;
            j = s.indexOf('\n', i);
            // A final line with no trailing newline takes its value up to the end of the string.
            if (j <= 0) {
                list.add(new KeyValuePair(first, s.substring(i)));
                break;
            } else {
                list.add(new KeyValuePair(first, s.substring(i, j)));
                i = j + 1;
            }
        }
        return list;
    }


    /**
     * Picks the first entry, in list order, whose height (the part after 'x') is at least the
     * screen height; with screen height 854 and entries 480x800 then 640x960, 800 is skipped and
     * 960 wins, giving the second file name.
     */
    static String getMatchedResolution(List<KeyValuePair> supportResolutions) {
        int rHeight = MetaInfo.getResolutionHeight();
        int i;
        KeyValuePair kp = null;
        for (i = 0; i < supportResolutions.size(); i++) {
            kp = supportResolutions.get(i);
            String[] temp = kp.key.split("x");
            int sHeight = Integer.parseInt(temp[1]);
            if (rHeight <= sHeight) {
                break;
            }
        }
        // Falls back to the last listed entry when none is tall enough
        return kp.value;
    }

    /**
     * True only for names shaped like "name.<32 lowercase hex digits>.ext"; i is the last dot, j
     * the dot before it, and a gap of 33 means exactly 32 characters lie between them.
     */
    static boolean isMD5File(String file) {
        int i = file.lastIndexOf('.');
        // A name with no dot, or whose only dot is its first character, cannot carry a hash.
        if (i <= 0) return false;

        int j = file.lastIndexOf('.', i - 1);
        // md5 is 32
        if ((j <= 0) || (i - j) != 33) return false;

        // Skips the dot itself so the loop checks exactly the 32 characters before the last dot;
        // uppercase hex digits fail the test.
        j++;
        while (j < i) {
            char c = file.charAt(j);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f'))
                return false;
            j++;
        }
        return true;
    }

    /**
     * The first check that matches wins; an unrecognized ABI throws an unchecked exception that
     * propagates out of extractApk and the constructor, and init catches it, leaving the instance
     * null.
     */
    String getRelativeNativeLibraryFolder() {
        if (MetaInfo.isCpuX86()) {
            return "libs/x86";
        } else if (MetaInfo.isCpuArmv7a()) {
            return "libs/armeabi-v7a";
        } else if (MetaInfo.isCpuArm()) {
            return "libs/armeabi";
        } else {
            throw new RuntimeException("Unable to recognize the cpu type:" + MetaInfo.getCpuAbi());
        }
    }

    /**
     * Example: baseFolder + "/libs/armeabi-v7a" on an ARMv7 device.
     */
    String getNativeLibraryFolder() {
        return baseFolder + "/" + getRelativeNativeLibraryFolder();

    }

    /**
     * Decompressing needed resource files from APK to the baseFolder
     *
     * @param apkPath The path name to the apk file
     * @param progressBar The progress bar used to publish progress
     * @throws Exception
     */
    void extractApk(String apkPath, UpdateProgressCallback progressBar) throws Exception {
        // Both folders are created before anything is extracted, so later extraction and symlink
        // creation can write into them.
        ApkExtractor extractor = new ApkExtractor(context);
        // Ensure the folder needed
        FileUtils.ensureFolder(getNativeLibraryFolder());
        FileUtils.ensureFolder(resConfigFolder);

        // Extract resolutions
        String resolutionString = extractor.extractFileToString("assets/resConfig/resolutions");
        List<KeyValuePair> supportResolutions = parseResolutionsString(resolutionString);

        // Select the matched resolution file
        String resolutionLocationConfigFileName = getMatchedResolution(supportResolutions);
        String resolutionLocationConfigFilePath = resConfigFolder
                + "/" + resolutionLocationConfigFileName;

        // Extract the Resource Location file
        if (!FileUtils.fileExists(resolutionLocationConfigFilePath)
                || !isMD5File(resolutionLocationConfigFileName)) {
            extractor.extractFile("assets/resConfig/" + resolutionLocationConfigFileName,
                    resolutionLocationConfigFilePath);
        }

        ResourceLocationConfig.setAssetsFolder(currentSettings.assetsFolder);
        ResourceLocationConfig.setBaseFolder(baseFolder);

        // OK, parsing settings's config file
        LogUtils.log("Parse resolution files:" + resolutionLocationConfigFilePath);
        config = ResourceLocationConfig.parse(resolutionLocationConfigFilePath);
        // The chosen name is persisted last, so resloc.config only names a file that has already
        // been extracted and parsed; a write failure is logged and ignored.
        updateConfigSettings(resolutionLocationConfigFileName);
    }

    /**
     * Names are compared by file name only; everything in the native library folder that is not
     * reserved is deleted, including the plain-named symlinks, which loadNativeLibraries recreates
     * afterwards. In resConfigFolder directories are kept. Any exception stops the remaining
     * deletions.
     */
    private void clearUselessFiles() {
        try {
            List<String> reserveFiles = new ArrayList<String>(20);
            reserveFiles.add(this.currentSettings.resolutionLocationConfigFileName);
            reserveFiles.add("resloc.config");
            List<FileConfigEntry> libfiles = config.getNativeLibraries();
            if (libfiles != null) {
                for (FileConfigEntry entry : libfiles) {
                    // Reserves the downloaded library names, such as md5-tagged ones, so files
                    // already fetched survive.
                    reserveFiles.add(basename(entry.getPath()));
                }
            }
            File libDir = new File(getNativeLibraryFolder());
            File[] list = libDir.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (!reserveFiles.contains(f.getName())) {
                        LogUtils.log("remove useless file " + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }

            File configDir = new File(resConfigFolder);
            list = configDir.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (!f.isDirectory() && !reserveFiles.contains(f.getName())) {
                        LogUtils.log("remove useless file " + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.e("Unable to clear useless files in baseFolder", ex);
        }
    }

    /**
     * If it's first run or it's apk updated, decompress resources files from apk
     *
     * @return The current config settings
     */
    ConfigSettings ensureAndGetConfigSettings(UpdateProgressCallback progress) throws Exception {
        // The version code together with the APK file's modification time identifies the
        // installation; reinstalling with the same version code still changes the time and forces
        // re-extraction.
        int apkVersion = MetaInfo.getApkVersionCode();
        String apkPath = this.context.getApplicationInfo().sourceDir;
        File apkFile = new File(apkPath);
        long createTime = apkFile.lastModified();

        currentSettings = getConfigSettings();
        if (currentSettings != null) {

            // All four conditions must hold; a missing assets folder or a missing resolution
            // config file also forces re-extraction, even for the same APK.
            if (currentSettings.createTime == createTime
                    && currentSettings.version == apkVersion
                    && new File(currentSettings.assetsFolder).exists()
                    && new File(resConfigFolder + "/" + currentSettings.resolutionLocationConfigFileName)
                    .exists()) {
                LogUtils.log("Apk unchanged");
                return currentSettings;
            } else {
                LogUtils.log("Apk changes, re-extract");
            }
        }

        removeConfigSettings();
        currentSettings = new ConfigSettings();
        currentSettings.version = apkVersion;
        currentSettings.createTime = createTime;

        // getExternalFilesDir returns null when external storage is unavailable, in which case
        // assets live in the internal files directory.
        File externalFilesFolder = this.context.getExternalFilesDir(null);
        if (externalFilesFolder != null) {
            currentSettings.assetsFolder = externalFilesFolder.getAbsolutePath();
        } else {
            currentSettings.assetsFolder = MetaInfo.getFilesDir();
        }
        PerformanceLogger.log("Before extractApk");
        LogUtils.log("Before extractApk");
        // extractApk also sets `config`, which is why the constructor skips its own parse after
        // this path.
        this.extractApk(apkPath, progress);
       PerformanceLogger.log("after extractApk");
        LogUtils.log("after extractApk");
        return currentSettings;
    }

    /**
     * Returns false when basic files are missing and the mandatory download dialog has been shown;
     * in that case no native libraries are loaded and native code receives no config. Returns true
     * after libraries are loaded and the config is handed over.
     */
    public boolean startup() throws Exception {
        PerformanceLogger.log("startup");
        // Runs before loadNativeLibraries because it deletes the plain-named library links, which
        // loading then recreates.
        clearUselessFiles();
        PerformanceLogger.log("after clearUselessFiles");
        uiThreadHandler = new Handler();
        List<FileConfigEntry> notExistingBasicFiles = getNotExistBasicFiles(config);
        if (notExistingBasicFiles.size() > 0) {
            List<FileConfigEntry> needDownloadBasicFiles = this.getNotExistBasicFiles(config);
            if (needDownloadBasicFiles.size() > 0) {
                processMandatoryResourcesDownload(needDownloadBasicFiles, null, true);
                return false;
            }
        }
        // Native methods such as reloadNativeConfig can only be called after the library
        // implementing them is loaded, so loading must precede onConfigChanged.
        loadNativeLibraries();
        PerformanceLogger.log("after loadNativeLibraries");
        // Everything is ok
        String path = resConfigFolder + "/" + this.currentSettings.resolutionLocationConfigFileName;
        onConfigChanged(path, config);

        if (StartupConfig.isResourceLocationConfigCheckEnabled()) {

            // To check resource state with server
            checkThread = new CheckThread();
            // As a daemon thread, the check never keeps the process alive on its own.
            checkThread.setDaemon(true);
            checkThread.start();
        }
       LogUtils.log("ResourceLocator startup:\n" + PerformanceLogger.dumpEntries());
       PerformanceLogger.clear();
        return true;
    }

    /**
     * Last mandatory download dialog shown; checkDialog reads it.
     */
    private ResourceDownloadDialog showingDownloadingDlg = null;

    /**
     * Does nothing unless a dialog exists and is currently showing; otherwise it takes that dialog
     * through hide and then show.
     */
    public void checkDialog() {
        if (this.showingDownloadingDlg != null
                && this.showingDownloadingDlg.getAlertingDialog() != null
                && this.showingDownloadingDlg.getAlertingDialog().isShowing()) {
            this.showingDownloadingDlg.getAlertingDialog().hide();
            this.showingDownloadingDlg.getAlertingDialog().show();
        }

    }

    /**
     * Builds and shows a dialog, so it must run on a thread that can create views; callers reach
     * it either from startup or through uiThreadHandler.
     */
    private void processMandatoryResourcesDownload(List<FileConfigEntry> fileList, ResourceDownloadDialog.ResourceDownloadResultCallback callback, boolean isStartUp) {
        ResourceDownloadDialog dlg = new ResourceDownloadDialog(this.context, fileList, this.config.getBaseUrl(), true, isStartUp);

        if (callback != null) {
            dlg.setCallback(callback);
        }

        long totalBytes = 0;

        for (FileConfigEntry file : fileList) {
            LogUtils.log("resource locator download file = " + file.getName() + " size = " + file.getSize());
            totalBytes += file.getSize();
        }
        // Sizes are summed in bytes and shown in kilobytes, for example 2,097,152 bytes becomes
        // 2048.0; the dialog itself still receives the byte total.
        final Float downloadKBytes = totalBytes / (float)(1024);
        String downloadMessage = context.getString(R.string.resloc_download_query, downloadKBytes);
        dlg.show(downloadMessage, totalBytes);
        this.showingDownloadingDlg = dlg;
    }

    /**
     * Example: {"a","b"} with "/" gives "a/b"; an empty array gives "".
     */
    static String join(String[] s, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(s[i]);
        }
        return sb.toString();
    }

    /**
     * judge the modules is in resource location config file
     * @param modules
     * @return true if the modules is in resource location config, otherwise false
     */
    public boolean isModulesInResLocFile(String[] modules) {
        boolean ret = true;
        for (int i = 0; i < modules.length; i++) {
            try {
                this.config.getModuleFiles(modules[i]);
            } catch (FileNotFoundException e) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    private List<FileConfigEntry> getNoExistingFilesByModules(String[] modules)
            throws Exception {
        return getNoExistingFilesByModulesByConfig(modules, config);
    }

    /**
     * Gathers each module's file entries without duplicates, compared with equals, then keeps
     * those that are missing on disk and not packed in the APK assets. For example,
     * "assets/ui/a.png" counts as present if "ui/a.png" exists in the APK. Unlike
     * getNotExistBasicFiles, it does not consult the APK lib folder and does not create parent
     * folders.
     */
    private List<FileConfigEntry> getNoExistingFilesByModulesByConfig(String[] modules,
            ResourceLocationConfig config) throws Exception {
        List<FileConfigEntry> entries = new ArrayList<>();

        for (int i = 0; i < modules.length; i++) {
            List<FileConfigEntry> fces = config.getModuleFiles(modules[i]);
            for (FileConfigEntry fce : fces) {
                if (!entries.contains(fce)) {
                    entries.add(fce);
                }
            }
        }

        List<FileConfigEntry> notExistingFiles = new ArrayList<>(100);

        final String assetsPrefix = "assets/";

        for (FileConfigEntry fce : entries) {
            final String file = fce.getPath();
            LogUtils.log("getNoExistingFilesByModulesByConfig:" + file);
            java.io.File f = new File(file);
            if (!f.exists()) {
                final String relativePath = fce.getRelativePath();
                if (relativePath.startsWith(assetsPrefix) && FileUtils.fileExistsInApk(context, relativePath.substring(assetsPrefix.length()))) {
                    continue;
                }
                LogUtils.log("getNoExistingFilesByModulesByConfig Add:" + file);
                notExistingFiles.add(fce);
            }
        }
        return notExistingFiles;
    }

    /**
     * Runs on a daemon thread; existence is checked again under the lock because another fetch may
     * have written some of the files after the list was built. Results arrive on uiThreadHandler
     * through downloadModulesSilently.
     */
    public void ensureModulesFromZipAndNetwork(
            final List<FileConfigEntry> notExistingFiles,
            final ResourceDownloadDialog.ResourceDownloadResultCallback callback) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (ensureModuleLockObject) {
                    List<FileConfigEntry> filesNeedDownload = new ArrayList<>();
                    for (FileConfigEntry fce : notExistingFiles) {
                        final String file = fce.getPath();
                        java.io.File f = new File(file);
                        if (!f.exists()) {
                            filesNeedDownload.add(fce);
                        }
                    }
                    downloadModulesSilently(filesNeedDownload, callback);
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void ensureModulesFromZip(
            final List<FileConfigEntry> notExistingFiles,
            final ResourceDownloadDialog.ResourceDownloadResultCallback callback) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Holds the same lock as the network path, so it never overlaps a silent download,
                // and reports through uiThreadHandler.
                synchronized (ensureModuleLockObject) {
                    boolean ret = false;
                    if (ret) {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        });
                    } else {
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFail();
                                }
                            }
                        });
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Blocks the calling thread on network I/O. The first failure posts onFail and returns,
     * leaving any files already placed in position; an empty list posts onSuccess straight away.
     * totaldownloaded is only logged and also counts files that were already present.
     */
    public void downloadModulesSilently(List<FileConfigEntry> notExistingFiles, final ResourceDownloadDialog.ResourceDownloadResultCallback callback) {
        long totaldownloaded = 0;
        for (FileConfigEntry notExistingFileEntry : notExistingFiles) {
            final String file = notExistingFileEntry.getPath();
            LogUtils.log("downloadModulesSilently filename:" + file);
            try {
                File targetFile = new File(file);
                long downsize = 0;
                // A file that exists but has the wrong length is fetched again; one with the
                // expected length is accepted without an md5 check.
                if (!targetFile.exists() || targetFile.length() != notExistingFileEntry.getSize()) {
                    FileUtils.ensureFolder(targetFile.getParentFile());
                    // Downloading to a ".tmp" sibling means the final name only appears after the
                    // md5 check and rename succeed, so an interrupted download never looks
                    // complete.
                    String tmpFileName = file + ".tmp";
                    LogUtils.log("download res: " + config.getBaseUrl() + "/" + notExistingFileEntry.getRelativePath());
                    downsize = HttpUtils.downloadFromUrl(config.getBaseUrl() + "/" + notExistingFileEntry.getRelativePath(), tmpFileName);
                    File tmpFile = new File(tmpFileName);
                    LogUtils.log(tmpFile.getAbsolutePath() + " exist = " + tmpFile.exists());
                    LogUtils.log(tmpFile.getAbsolutePath() + " size = " + tmpFile.length());

                    if (!FileUtils.checkTmpFileMd5(tmpFile)) {
                        throw new Exception(file + " Md5 check failed!");
                    }

                    // When the rename fails, both files are removed so the next attempt starts
                    // from a clean state.
                    if (!tmpFile.renameTo(targetFile)) {
                        tmpFile.delete();
                        targetFile.delete();
                        throw new IOException(file + " rename failed!");
                    }
                } else {
                    downsize = targetFile.length();
                }
                totaldownloaded += downsize;
            } catch (Exception ex) {
                LogUtils.e("Unable to download " + file, ex);
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }
                });
                return;
            }
        }
        LogUtils.log("totaldownloaded = " + totaldownloaded);
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * With missing files, isSilence picks the background network fetch or a dialog posted to the
     * UI thread. With none missing, onSuccess is called at once on the caller's thread rather than
     * posted.
     */
    public void downloadModules(
            String[] modules,
            final ResourceDownloadDialog.ResourceDownloadResultCallback callback,
            boolean isSilence) throws Exception {
        final List<FileConfigEntry> notExistingFiles =
                getNoExistingFilesByModules(modules);
        LogUtils.log("notExistingFilesNum:" + notExistingFiles.size());
        if (notExistingFiles.size() > 0) {
            if (isSilence) {
                ensureModulesFromZipAndNetwork(notExistingFiles, callback);
            } else {
                uiThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ResourceDownloadDialog downloadDialog = new ResourceDownloadDialog(
                                context, notExistingFiles, config.getBaseUrl(), false, false);
                        downloadDialog.setCallback(callback);

                        long totalBytes = 0;
                        for (FileConfigEntry file : notExistingFiles) {
                            totalBytes += file.getSize();
                        }
                        // The size shown counts anything above 3072 KB at 0.3: 5120 KB becomes
                        // (5120-3072)*0.3+3072 = 3686.4, while the dialog still gets the real byte
                        // total.
                        final Float downloadKBytes = totalBytes / (float) (1024);
                        Float tSize = downloadKBytes;
                        if (downloadKBytes > 3072) {
                            tSize = (downloadKBytes - 3072) * 0.3f + 3072;
                        }
                        String downloadMessage = context.getString(
                                R.string.resloc_download_query2, tSize);
                        downloadDialog.show(downloadMessage, totalBytes);
                    }

                });
            }
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }
    /**
     * download modules for native
     */
    public boolean downloadModuleNative(String module, final long callbackPtr, final long statePtr, boolean isSilence) {
        // Wraps a single module in an array so it follows the same path as several.
        return downloadModulesNative(new String[] { module }, callbackPtr, statePtr, isSilence);
    }

    /**
     * Reports to native code through nativeDownloadCallback: false at once for an unknown module,
     * true at once when nothing is missing, and otherwise the outcome of ensureModulesFromZip
     * forwarded to the GL thread. Returns false only when an exception escapes, and in that case
     * the catch block does not call the native callback.
     */
    public boolean unzipModulesNative(String[] modules, final long callbackPtr, final long statePtr) {
        try {
            if (isModulesInResLocFile(modules)) {
                final List<FileConfigEntry> notExistingFiles = getNoExistingFilesByModules(modules);
                if (notExistingFiles.size() > 0) {
                    ensureModulesFromZip(notExistingFiles, new ResourceDownloadResultCallback() {

                        @Override
                        public void onCancel() {
                            // If no activity exists, the native callback is never invoked for this
                            // request; callbackPtr and statePtr are passed back unchanged.
                            if (ApplicationActivity.mActivity != null) {
                                ApplicationActivity a = (ApplicationActivity) ApplicationActivity.mActivity;
                                a.queueEventOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeDownloadCallback(callbackPtr, statePtr, false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess() {
                            if (ApplicationActivity.mActivity != null) {
                                ApplicationActivity a = (ApplicationActivity) ApplicationActivity.mActivity;
                                a.queueEventOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeDownloadCallback(callbackPtr, statePtr, true);
                                    }
                                });
                            }                        }

                        @Override
                        public void onFail() {
                            if (ApplicationActivity.mActivity != null) {
                                ApplicationActivity a = (ApplicationActivity) ApplicationActivity.mActivity;
                                a.queueEventOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeDownloadCallback(callbackPtr, statePtr, false);
                                    }
                                });
                            }                        }
                    });
                } else {
                    nativeDownloadCallback(callbackPtr, statePtr, true);
                }
            } else {
                nativeDownloadCallback(callbackPtr, statePtr, false);
            }

            return true;
        } catch (Exception ex) {
            LogUtils.e("Unable to downloadModulesNative for modules " + join(modules, "/"), ex);
            return false;
        }
    }
    /**
     * download modules for native
     */
    public boolean downloadModulesNative(String[] modules, final long callbackPtr, final long statePtr, boolean isSilence) {
        try {
            if (isModulesInResLocFile(modules)) {
                downloadModules(modules, new ResourceDownloadResultCallback() {
                    @Override
                    public void onCancel() {
                        if (ApplicationActivity.mActivity != null) {
                            ApplicationActivity a = (ApplicationActivity) ApplicationActivity.mActivity;
                            a.queueEventOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeDownloadCallback(callbackPtr, statePtr, false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (ApplicationActivity.mActivity != null) {
                            ApplicationActivity a = (ApplicationActivity) ApplicationActivity.mActivity;
                            a.queueEventOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeDownloadCallback(callbackPtr, statePtr, true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail() {
                        if (ApplicationActivity.mActivity != null) {
                            ApplicationActivity a = (ApplicationActivity) ApplicationActivity.mActivity;
                            a.queueEventOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    nativeDownloadCallback(callbackPtr, statePtr, false);
                                }
                            });
                        }
                    }
                }, isSilence);
            } else {
                nativeDownloadCallback(callbackPtr, statePtr, false);
            }

            return true;
        } catch (Exception ex) {
            LogUtils.e("Unable to downloadModulesNative for modules " + join(modules, "/"), ex);
            return false;
        }
    }

    /**
     * test function,just for test only
     */
    public native void nativeTestDownloadModule(String module);

    /**
     * Check to see if specified modules exist
     *
     * @param modules The modules to check
     * @return true if exists
     */
    public boolean isModulesExistNative(String[] modules) {
        boolean ret = false;

        try {
            if (isModulesInResLocFile(modules)) {
                final List<FileConfigEntry> notExistingFiles = getNoExistingFilesByModules(modules);
                if (notExistingFiles.size() <= 0) {
                    ret = true;
                }
            }
        } catch (Exception ex) {
            LogUtils.e("Unable to isModulesExistNative for modules " + join(modules, "/"), ex);
        }

        return ret;
    }

    private void showCheckErrorDialog() {
        try {
            // Posted to uiThreadHandler because dialogs have to be built on the UI thread.
            uiThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(
                                    context.getString(R.string.res_diag_title))
                            .setMessage(
                                    context.getString(R.string.retry_query))
                            .setPositiveButton(
                                    context.getString(R.string.button_quit),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(
                                        DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // Consuming every key event keeps the back key from closing
                                    // the dialog, and together with
                                    // setCanceledOnTouchOutside(false) this leaves the button as
                                    // the only way to close it.
                                    return true;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                }
                            }).create();
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();

                }
            });
        } catch (Exception e) {
            LogUtils.e("resource locator check failed and show error dialog exeption", e);
        }
    }

    /**
     * Asks the server for a config URL, downloads that config when its name differs from the
     * current one, checks its md5, parses it, and works out which basic and requested module files
     * are missing. With nothing missing, the new config takes effect at once; otherwise files are
     * fetched silently or through the mandatory dialog. Early failures call the callback directly
     * on the current thread rather than posting it.
     */
    private void check(
            final ResourceDownloadDialog.ResourceDownloadResultCallback callback,
            String[] additionalModules, boolean isSilence) {
        final String newFileName;

        LogUtils.log("ResourceLocator check begin! channel:" + StartupConfig.getPlatformChannel());

        // Arguments fill the format in order: package name, resolution, APK version code, then
        // platform channel.
        String url = String.format(StartupConfig.getResourceLocationConfigUpdateUrlFormat(),
                MetaInfo.getPackageName(), MetaInfo.getResolution(),
                MetaInfo.getApkVersionCode(), StartupConfig.getPlatformChannel());
        try {
            String configUrl = HttpUtils.stringFromUrl(url).trim();
            newFileName = basename(configUrl);
            // A basename of "none" means the server offered no config; the caller gets onFail and
            // nothing changes.
            if (newFileName.equals("none")) {
                if (callback != null) {
                    callback.onFail();
                }
                return;
            }
            // When the name matches the current one, the local file is already present and the
            // download is skipped.
            if (!newFileName.equals(this.currentSettings.resolutionLocationConfigFileName)) {
                String localFilePath = resConfigFolder + "/" + newFileName;
                HttpUtils.downloadFromUrl(configUrl, localFilePath, true);
                File localFile = new File(localFilePath);
                // A config whose md5 check fails is deleted, so it is never parsed and never left
                // under that name.
                if (!FileUtils.checkFileMd5(localFile)) {
                    localFile.delete();
                    throw new IOException("Resources location config from " + configUrl
                            + " md5 error");
                }
            }
        } catch (Exception ex) {
            LogUtils.e("Unable to download resource location config from " + url, ex);
            if (callback != null) {
                callback.onFail();
            }
            return;
        }

        // Points at either the newly downloaded file or the current one when the names matched.
        final String filePath = resConfigFolder + "/" + newFileName;
        final ResourceLocationConfig newConfig;
        List<FileConfigEntry> notExistingFiles;
        try {
            newConfig = ResourceLocationConfig.parse(filePath);
            notExistingFiles = getNotExistBasicFiles(newConfig);
            if (additionalModules != null) {
                List<FileConfigEntry> additionalFiles =
                        getNoExistingFilesByModulesByConfig(additionalModules, newConfig);
                for (FileConfigEntry a : additionalFiles) {
                    if (a != null && !notExistingFiles.contains(a)) {
                        notExistingFiles.add(a);
                    }
                }

            }
        } catch (Exception ex) {
            LogUtils.e("Unable to parse resources location config from " + filePath, ex);
            if (callback != null) {
                callback.onFail();
            }
            return;
        }

        if (notExistingFiles.size() > 0) {
            if (StartupConfig.isDownloadLVLimit()) {
                int level = ApplicationActivity.getUserLevel();
                LogUtils.log("ResourceLocator getUserLevel:" + level);
                // Users at level -1 through 14 get onCancel and nothing is downloaded; for example
                // level 10 cancels, while 15 or above, or below -1, proceeds.
                if (level >= -1 && level < 15) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
            }
            final List<FileConfigEntry> downloadFiles = notExistingFiles;
            if (isSilence) {
                // In this silent branch the new name is neither persisted nor applied, so it
                // remains in use only as the source of the file list.
                ensureModulesFromZipAndNetwork(downloadFiles, callback);
            } else {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processMandatoryResourcesDownload(downloadFiles, new ResourceDownloadResultCallback() {
                            @Override
                            public void onSuccess() {
                                // Only the file name is persisted here, so the new config is
                                // parsed on the next launch rather than swapped in now.
                                updateConfigSettings(newFileName);
                                return;
                            }

                            @Override
                            public void onCancel() {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                return;
                            }

                            @Override
                            public void onFail() {
                                if (callback != null) {
                                    callback.onFail();
                                }
                                return;
                            }
                        }, false);

                        return;
                    }
                });
            }
        } else {
            // Persisting before onConfigChanged means a restart right after this point still picks
            // the new config.
            updateConfigSettings(newFileName);
            onConfigChanged(filePath, newConfig);

            if (callback != null) {
                callback.onSuccess();
            }

            LogUtils.log("ResourceLocator check end!");
            return;
        }
    }

    /**
     * The Java field is replaced before native code reloads, so both sides refer to the same
     * config once this returns.
     */
    private void onConfigChanged(String filePath, ResourceLocationConfig config) {
        this.config = config;
        reloadNativeConfig(filePath, config);
    }

    /**
     * With the name split into its dot-separated parts, the last two parts (hash and extension)
     * are dropped and any "-v7a" or "-x86" suffix is removed: "libgame-v7a.<md5>.so" gives
     * "libgame.so", and "libfoo.bar.<md5>.so" gives "libfoo.bar.so".
     */
    private static String getRealLibName(String fileName) {
        List<String> names = FileUtils.explode(".", fileName);
        String realName = names.get(0);
        for (int i = 1; i < names.size() - 2; i++) {
            realName += "." + names.get(i);
        }

        if (realName.endsWith("-v7a")) {
            realName = realName.substring(0, realName.length() - 4);
        } else if (realName.endsWith("-x86")) {
            realName = realName.substring(0, realName.length() - 4);
        }

        return realName + ".so";
    }

    /**
     * Looks for the entry's file name in the APK lib folder and returns null when it is not there,
     * which makes loadNativeLibraries use the downloaded copy.
     */
    private String getNativeLibraryPathInApk(FileConfigEntry fce) {
        String filePath = apkLibFolder + "/" + FileUtils.getFileName(fce.getRelativePath());

        if (!FileUtils.fileExists(filePath)) {
            filePath = null;
        }

        return filePath;
    }

    /**
     * Runs "ln -s relativeFile realName" inside targetFolder, so the link target is resolved
     * relative to that folder. Any old link is deleted first because ln -s fails when the name
     * already exists.
     */
    private String createLinkFile(String targetFolder, String relativeFile)
            throws IOException {

        String fileName = FileUtils.getFileName(relativeFile);
        String realName = getRealLibName(fileName);

        String linkFilePath = targetFolder + "/" + realName;
        FileUtils.delete(linkFilePath);
        ProcessBuilder pb = new ProcessBuilder("ln", "-s", relativeFile, realName);
        Process p = pb.directory(new File(targetFolder)).start();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[200];
        while (in.read(buf) > 0);
        in.close();
        LogUtils.log("Link file '" + linkFilePath + "' created to " + relativeFile);
        return linkFilePath;
    }

    /**
     * For each library, the copy in the APK lib folder is preferred, then the downloaded file.
     * From files/libs/<abi>, "../../.." reaches the directory above files, so the "files/" target
     * assumes baseFolder is a folder named files. md5-tagged names are loaded through a symlink
     * that carries the plain library name.
     */
    private void loadNativeLibraries() throws IOException {
        List<FileConfigEntry> nativeLibraries = config.getNativeLibraries();
        if (nativeLibraries != null) {
            for (FileConfigEntry fce : nativeLibraries) {
                String targetFolder = getNativeLibraryFolder();
                String lnkFile = getNativeLibraryPathInApk(fce);
                String relativeFile;
                if (lnkFile == null) {
                    lnkFile = fce.getPath();
                    relativeFile = "../../../files/" + fce.getRelativePath();
                } else {
                    relativeFile = "../../../lib/" + FileUtils.getFileName(fce.getRelativePath());
                }

                if (isMD5File(lnkFile)) {
                    lnkFile = createLinkFile(targetFolder, relativeFile);
                }

                // System.load takes a full path, which both branches produce from baseFolder and
                // apkLibFolder.
                System.load(lnkFile);
            }
        }
    }


    /**
     * Same test as getNotExistBasicFiles but over the files of every module in the config.
     */
    private List<FileConfigEntry> getNotExistFiles(ResourceLocationConfig config) throws Exception {
        List<FileConfigEntry> notExistingFiles = new ArrayList<FileConfigEntry>(100);
        List<FileConfigEntry> allFiles = config.getAllModuleFiles();

        final String libPrefix = "libs/";
        final String assetsPrefix = "assets/";

        for (FileConfigEntry fce : allFiles) {
            final String file = fce.getPath();
            java.io.File f = new File(file);
            if (!f.exists()) {
                final String relativePath = fce.getRelativePath();
                if (relativePath.startsWith(libPrefix) && FileUtils.fileExists(apkLibFolder + "/" + f.getName())) {
                    continue;
                } else if (relativePath.startsWith(assetsPrefix) && FileUtils.fileExistsInApk(context, relativePath.substring(assetsPrefix.length()))) {
                    continue;
                }

                notExistingFiles.add(fce);
                FileUtils.ensureFolder(f.getParentFile());
            }
        }
        return notExistingFiles;
    }

    /**
     * A basic file counts as missing only if it is absent on disk, absent from the APK lib folder
     * (for "libs/" entries, matched by file name) and absent from the APK assets. Parent folders
     * of missing files are created here so later downloads can write into them. An empty result
     * means startup can go on.
     */
    private List<FileConfigEntry> getNotExistBasicFiles(ResourceLocationConfig config) throws Exception {
        List<FileConfigEntry> notExistingBasicFiles = new ArrayList<FileConfigEntry>(100);
        List<FileConfigEntry> basicFiles = config.getBasicModuleFiles();

        final String libPrefix = "libs/";
        final String assetsPrefix = "assets/";

        for (FileConfigEntry fce : basicFiles) {
            final String file = fce.getPath();
            java.io.File f = new File(file);
            if (!f.exists()) {
                final String relativePath = fce.getRelativePath();
                if (relativePath.startsWith(libPrefix) && FileUtils.fileExists(apkLibFolder + "/" + f.getName())) {
                    continue;
                } else if (relativePath.startsWith(assetsPrefix) && FileUtils.fileExistsInApk(context, relativePath.substring(assetsPrefix.length()))) {
                    continue;
                }

                notExistingBasicFiles.add(fce);
                FileUtils.ensureFolder(f.getParentFile());
            }
        }
        return notExistingBasicFiles;
    }

    public native String nativeGetResourcePath(String s);

    private native void reloadNativeConfig(String fileName, ResourceLocationConfig config);

    /**
     * Passes back unchanged the two pointers native code supplied with its request, along with the
     * outcome.
     */
    private native void nativeDownloadCallback(long callbackPtr, long statePtr, boolean result);
}
