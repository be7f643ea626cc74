/*
 * Robolectric tests of the resource building blocks, without launching the app: ZipExtractor and
 * ApkExtractor, ExtractResManager's background extraction with progress, and ResourceLocator's
 * parsing and matching helpers. They also cover FileUtils' MD5 checks and ResourceLocationConfig's
 * path rules and choice of native module. Zips are built on the fly in a TemporaryFolder from
 * alternating name and text pairs, where a null text makes a folder entry. The CPU test sets
 * Build.CPU_ABI by reflection and restores it in finally, so later tests see the real value.
 */
package com.misarel.poseidon;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.misarel.happyfish.TestHost;
import com.misarel.poseidon.ResourceLocationConfig.FileConfigEntry;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {
	@BeforeClass
	public static void startServer() throws Exception {
		// TestHost.server() runs once for the class, before any test.
		TestHost.server();
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and text; e.g. zip("a/", null, "a/b.txt", "x") writes a
	 * folder entry with no bytes and a file holding x.
	 */
	private File zip(String... namesAndTexts) throws IOException {
		File f = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				if (namesAndTexts[i + 1] != null) out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return f;
	}

	/**
	 * Two resolution folders plus a shared file, so extraction by resolution can keep 480x320 and
	 * common.txt and drop 1920x1080.
	 */
	private static final String[] RES = {"res/", null, "res/480x320/", null, "res/480x320/a.txt", "small",
			"res/1920x1080/", null, "res/1920x1080/b.txt", "big", "res/common.txt", "common"};

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Returns a new array with more appended; a is left unchanged.
	 */
	private static String[] with(String[] a, String... more) {
		List<String> l = new ArrayList<>(Arrays.asList(a));
		l.addAll(Arrays.asList(more));
		return l.toArray(new String[0]);
	}

	@Test
	public void zipExtractorExtractsSingleFilesStringsAndFileLists() throws Exception {
		ZipExtractor ze = new ZipExtractor(zip(RES).getPath());
		File one = new File(tmp.getRoot(), "one.txt");
		ze.extractFile("res/480x320/a.txt", one.getPath());
		assertEquals("small", read(one));
		// The extractor must leave no .tmp file next to the result.
		assertFalse(new File(one.getPath() + ".tmp").exists());
		assertEquals("common", ze.extractFileToString("res/common.txt"));
		// 3-byte characters that straddle the 4096-byte reads.
		String fish = String.join("", Collections.nCopies(2000, "\u9b5a"));
		assertEquals(fish, new ZipExtractor(zip("fish.txt", fish).getPath()).extractFileToString("fish.txt"));
		try {
			// An absent entry throws FileNotFoundException.
			ze.extractFileToString("res/none.txt");
			fail();
		} catch (FileNotFoundException expected) {
		}
		File out = tmp.newFolder();
		// Entries keep their zip paths under the target folder, and the result is true when every
		// name exists.
		assertTrue(ze.extractFileList(Arrays.asList("res/1920x1080/b.txt", "res/common.txt"), out.getPath()));
		assertEquals("big", read(new File(out, "res/1920x1080/b.txt")));
		File out2 = tmp.newFolder();
		// One missing name makes the result false, yet the other files are still written.
		assertFalse(ze.extractFileList(Arrays.asList("res/none.txt", "res/common.txt"), out2.getPath()));
		assertEquals("common", read(new File(out2, "res/common.txt")));
		ze.close();
	}

	@Test
	public void extractAllFileWritesEveryFileKeepsExistingOnesAndSkipsIgnoredNames() throws Exception {
		File z = zip(RES);
		File out = tmp.newFolder();
		new File(out, "res").mkdirs();
		// A file already present is kept: the extraction leaves mine in place of the zip's text.
		Files.write(new File(out, "res/common.txt").toPath(), "mine".getBytes());
		ZipExtractor.extractAllFile(z.getPath(), out.getPath());
		assertEquals("small", read(new File(out, "res/480x320/a.txt")));
		assertEquals("big", read(new File(out, "res/1920x1080/b.txt")));
		assertEquals("mine", read(new File(out, "res/common.txt")));

		File out2 = tmp.newFolder();
		// The list names parts to skip: the 1920x1080 file is not written, and a name that matches
		// nothing has no effect.
		ZipExtractor.extractAllFile(z.getPath(), out2.getPath(), Arrays.asList("1920x1080", "nothing"));
		assertEquals("small", read(new File(out2, "res/480x320/a.txt")));
		assertEquals("common", read(new File(out2, "res/common.txt")));
		assertFalse(new File(out2, "res/1920x1080/b.txt").exists());

		// Many zip tools write no entries for folders.
		File flat = zip("res/deep/c.txt", "c");
		File out3 = tmp.newFolder(), out4 = tmp.newFolder();
		// Both overloads must create the missing parent folders themselves.
		ZipExtractor.extractAllFile(flat.getPath(), out3.getPath());
		ZipExtractor.extractAllFile(flat.getPath(), out4.getPath(), new ArrayList<String>());
		assertEquals("c", read(new File(out3, "res/deep/c.txt")));
		assertEquals("c", read(new File(out4, "res/deep/c.txt")));
	}

	@Test
	public void zipEntriesOutsideTheTargetAreRejected() throws Exception {
		File sibling = tmp.newFolder("t2");
		// One entry climbs to the temp root and one into the sibling t2, whose name starts with
		// the target's name t.
		for (String evil : new String[] {"../evil.txt", "../t2/evil.txt"}) {
			File z = zip("ok.txt", "ok", evil, "evil");
			// Variant 0 uses the overload without a skip list; variant 1 passes an empty list.
			for (int variant = 0; variant < 2; variant++) {
				File out = new File(tmp.getRoot(), "t");
				out.mkdirs();
				try {
					if (variant == 0) ZipExtractor.extractAllFile(z.getPath(), out.getPath());
					else ZipExtractor.extractAllFile(z.getPath(), out.getPath(), new ArrayList<String>());
					fail(evil + " accepted");
				} catch (IOException expected) {
				}
				// ok.txt comes first in the zip, so it is written before the escaping entry
				// throws; neither outside location may gain a file.
				assertTrue(new File(out, "ok.txt").exists());
				assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
				assertFalse(new File(sibling, "evil.txt").exists());
			}
		}
	}

	@Test
	public void apkExtractorReadsAssetsOfTheApk() throws Exception {
		ApkExtractor apk = new ApkExtractor(RuntimeEnvironment.getApplication());
		// Compares against the project's asset sources, read relative to the working directory.
		String shipped = read(new File("src/main/assets/resConfig/resolutions"));
		assertEquals(shipped, apk.extractFileToString("assets/resConfig/resolutions"));
		File dest = new File(tmp.getRoot(), "res_480.xml");
		apk.extractFile("assets/resConfig/res_480.xml", dest.getPath());
		assertEquals(read(new File("src/main/assets/resConfig/res_480.xml")), read(dest));
		assertFalse(new File(dest.getPath() + ".tmp").exists());
		apk.close();
	}

	/**
	 * The super constructor gets a main-looper Handler, which is why await idles the looper after
	 * the outcome arrives.
	 */
	static class Progress extends ExtractResManager.ExtractProgressCallback {
		final List<long[]> updates = new ArrayList<>();
		Long success;
		long[] failed;

		Progress() {
			super(new Handler(Looper.getMainLooper()));
		}

		@Override public void update(long cur, long max) { updates.add(new long[] {cur, max}); }
		@Override public void onSuccess(long max) { success = max; }
		@Override public void onFailed(long cur, long max) { failed = new long[] {cur, max}; }

		Progress await() throws Exception {
			// Waits up to 5 s for either outcome, then idles so anything still queued on the main
			// looper is recorded too.
			TestHost.waitUntil("the extraction's end", 5000, () -> success != null || failed != null);
			TestHost.idle();
			return this;
		}
	}

	@Test
	public void expansionResIsExtractedWhole() throws Exception {
		File out = tmp.newFolder();
		Progress p = new Progress();
		ExtractResManager.getInstance().extractExpansionRes(zip(RES).getPath(), out.getPath(), p);
		// Whole extraction reports 100 as its maximum.
		assertEquals(Long.valueOf(100), p.await().success);
		assertEquals("small", read(new File(out, "res/480x320/a.txt")));
		assertEquals("big", read(new File(out, "res/1920x1080/b.txt")));
	}

	@Test
	public void expansionResByResolutionKeepsTheScreensSetAndSkipsEscapes() throws Exception {
		// The screen height of 320 is what the 480x320 folder corresponds to.
		assertEquals(320, MetaInfo.getResolutionHeight());
		File z = zip(with(RES, "../evil.txt", "evil"));
		File out = tmp.newFolder();
		Progress p = new Progress();
		ExtractResManager.getInstance().extractExpansionResByResolution(z.getPath(), out.getPath(), p);
		// By-resolution extraction counts progress in zip bytes: success carries z.length(), each
		// update stays within it and the last reaches it.
		assertEquals(Long.valueOf(z.length()), p.await().success);
		assertEquals("small", read(new File(out, "res/480x320/a.txt")));
		assertEquals("common", read(new File(out, "res/common.txt")));
		assertFalse(new File(out, "res/1920x1080/b.txt").exists());
		// Here the ../evil.txt entry is skipped without failing the run, unlike extractAllFile,
		// which throws.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertFalse(p.updates.isEmpty());
		for (long[] u : p.updates) assertTrue(u[0] <= u[1] && u[1] == z.length());
		assertEquals(z.length(), p.updates.get(p.updates.size() - 1)[0]);

		// A zip with no folder entries still gets its file written under the matching resolution.
		File flat = zip("res/480x320/deep/c.txt", "c");
		Progress noFolders = new Progress();
		ExtractResManager.getInstance().extractExpansionResByResolution(flat.getPath(), out.getPath(), noFolders);
		assertNotNull(noFolders.await().success);
		assertEquals("c", read(new File(out, "res/480x320/deep/c.txt")));
	}

	@Test
	public void missingExpansionZipIsReportedAsFailure() throws Exception {
		String missing = new File(tmp.getRoot(), "none.zip").getPath();
		Progress whole = new Progress();
		ExtractResManager.getInstance().extractExpansionRes(missing, tmp.getRoot().getPath(), whole);
		// Whole extraction fails at 0 of 100; for the by-resolution case only the presence of a
		// failure is checked.
		assertArrayEquals(new long[] {0, 100}, whole.await().failed);
		assertNull(whole.success);
		Progress byRes = new Progress();
		ExtractResManager.getInstance().extractExpansionResByResolution(missing, tmp.getRoot().getPath(), byRes);
		assertNotNull(byRes.await().failed);
		assertNull(byRes.success);
	}

	/**
	 * Builds pairs from alternating key and value.
	 */
	private static List<ResourceLocator.KeyValuePair> pairs(String... kv) {
		List<ResourceLocator.KeyValuePair> l = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2) l.add(new ResourceLocator.KeyValuePair(kv[i], kv[i + 1]));
		return l;
	}

	@Test
	public void resolutionRecordsAreParsedAndMatchedToTheScreen() {
		List<ResourceLocator.KeyValuePair> l = ResourceLocator.parseResolutionsString("800x480 a.xml\n1280x720 b.xml");
		assertEquals(2, l.size());
		assertEquals("800x480", l.get(0).key);
		assertEquals("a.xml", l.get(0).value);
		assertEquals("1280x720", l.get(1).key);
		assertEquals("b.xml", l.get(1).value);
		// A trailing newline adds no empty record, and an empty string gives an empty list.
		assertEquals(1, ResourceLocator.parseResolutionsString("800x480 a.xml\n").size());
		assertTrue(ResourceLocator.parseResolutionsString("").isEmpty());

		// Both cases expect b: an exact 470x320 key among three, and 300x200 over 200x100 when
		// none is exact.
		assertEquals("b", ResourceLocator.getMatchedResolution(pairs("200x100", "a", "470x320", "b", "800x480", "c")));
		assertEquals("b", ResourceLocator.getMatchedResolution(pairs("200x100", "a", "300x200", "b")));

		// basename keeps what follows the last slash and returns the input unchanged when there is
		// no slash; joining nothing gives an empty string.
		assertEquals("c.xml", ResourceLocator.basename("http://h/res/c.xml"));
		assertEquals("none", ResourceLocator.basename("none"));
		assertEquals("a/b/c", ResourceLocator.join(new String[] {"a", "b", "c"}, "/"));
		assertEquals("", ResourceLocator.join(new String[0], "/"));
	}

	@Test
	public void md5StampsInNamesAreRecognisedAndChecked() throws Exception {
		// A 32-digit lowercase hex string, which isMD5File accepts only between a base name and an
		// extension, in any folder.
		String md5 = "6e9d5cd2201b12d668cb63ed87671638";
		assertTrue(ResourceLocator.isMD5File("base." + md5 + ".txt"));
		assertTrue(ResourceLocator.isMD5File("/data/files/x/base." + md5 + ".so"));
		// Uppercase digits, 31 digits, no base name before the digits, or no digits at all each
		// fail.
		assertFalse(ResourceLocator.isMD5File("base." + md5.toUpperCase() + ".txt"));
		assertFalse(ResourceLocator.isMD5File("base." + md5.substring(1) + ".txt"));
		assertFalse(ResourceLocator.isMD5File(md5 + ".txt"));
		assertFalse(ResourceLocator.isMD5File("res_480.xml"));

		byte[] data = "fish".getBytes();
		String sum = FileUtils.toHexString(MessageDigest.getInstance("MD5").digest(data));
		// Each row holds the file name, the expected checkFileMd5 and the expected
		// checkTmpFileMd5, for a file holding fish. Uppercase digits still match, a wrong sum
		// fails, and f.<sum>.txt.tmp passes only the tmp check. A bare <sum> passes neither check,
		// while <sum>.tmp passes only checkFileMd5.
		String[][] cases = {{"f." + sum + ".txt", "true", "false"}, {"f." + sum.toUpperCase() + ".txt", "true", "false"},
				{"f." + md5 + ".txt", "false", "false"}, {"f." + sum + ".txt.tmp", "false", "true"},
				{sum, "false", "false"}, {sum + ".tmp", "true", "false"}};
		for (String[] c : cases) {
			File f = new File(tmp.getRoot(), c[0]);
			Files.write(f.toPath(), data);
			assertEquals(c[0], Boolean.parseBoolean(c[1]), FileUtils.checkFileMd5(f));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), FileUtils.checkTmpFileMd5(f));
			f.delete();
		}

		// explode keeps empty parts between two dots, after a trailing dot and for empty input.
		assertEquals(Arrays.asList("a", "", "b"), FileUtils.explode(".", "a..b"));
		assertEquals(Arrays.asList("a", "b", ""), FileUtils.explode(".", "a.b."));
		assertEquals(Arrays.asList(""), FileUtils.explode(".", ""));
		// Each byte becomes two lowercase hex digits, with a leading zero where needed.
		assertEquals("000fabff10", FileUtils.toHexString(new byte[] {0, 0x0f, (byte) 0xab, (byte) 0xff, 0x10}));
	}

	/**
	 * Writes a minimal config with the given module and file XML, then parses it.
	 */
	private ResourceLocationConfig config(String modules, String files) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), ("<resourceLocationConfig baseUrl=\"http://h/res\" resolutions=\"800x480\"><modules>"
				+ modules + "</modules><resources>" + files + "</resources></resourceLocationConfig>").getBytes());
		return ResourceLocationConfig.parse(f.getPath());
	}

	private static String file(String name, String path) {
		return "<file name=\"" + name + "\" path=\"" + path + "\" size=\"1\"/>";
	}

	/**
	 * A sorted set of names, so the order in the config does not matter.
	 */
	private static TreeSet<String> names(List<FileConfigEntry> l) {
		TreeSet<String> s = new TreeSet<>();
		for (FileConfigEntry e : l) s.add(e.getName());
		return s;
	}

	@Test
	public void configResolvesPathsAndRejectsEscapesAndUnknownFiles() throws Exception {
		// Fixed base and assets folders make the resolved paths exact.
		ResourceLocationConfig.setBaseFolder("/base");
		ResourceLocationConfig.setAssetsFolder("/assets");
		// A ../ path that climbs past the assets root and a backslash form must both make parsing
		// throw.
		for (String bad : new String[] {"assets/../../evil.txt", "..\\evil.txt"}) {
			try {
				config("<module name=\"m\" files=\"e\"/>", file("e", bad));
				fail(bad + " accepted");
			} catch (Exception expected) {
			}
		}
		ResourceLocationConfig c = config("<module name=\"base\" isBasic=\"true\" files=\"l d\"/>",
				file("l", "libs/x86/l.so") + file("d", "data/d.txt"));
		FileConfigEntry[] e = c.getResources(new String[] {"l", "d"});
		// Here libs/ resolves against the base folder and data/ against the assets folder.
		assertEquals("/base/libs/x86/l.so", e[0].getPath());
		assertEquals("/assets/data/d.txt", e[1].getPath());

		// A basic module naming a file with no entry parses, but getBasicModuleFiles throws
		// FileNotFoundException.
		ResourceLocationConfig broken = config("<module name=\"base\" isBasic=\"true\" files=\"d gone\"/>",
				file("d", "data/d.txt"));
		try {
			broken.getBasicModuleFiles();
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	private static void setAbi(String abi) {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
	}

	@Test
	public void nativeModuleAndFolderFollowTheCpu() throws Exception {
		// TestHost.reset clears earlier state so ResourceLocator.init starts fresh with the
		// application.
		TestHost.reset();
		Application app = RuntimeEnvironment.getApplication();
		ResourceLocator locator = ResourceLocator.init(app, null);
		assertNotNull(locator);
		ResourceLocationConfig shipped = ResourceLocationConfig.parse("src/main/assets/resConfig/res_480.xml");
		ResourceLocationConfig noV7a = config("<module name=\"native_library\" isBasic=\"true\" files=\"l\"/>"
				+ "<module name=\"native_library-x86\" isBasic=\"true\" files=\"x\"/>",
				file("l", "libs/armeabi/l.so") + file("x", "libs/x86/x.so"));
		String base = "base.6e9d5cd2201b12d668cb63ed87671638.txt";
		// Each row holds the ABI, the expected native module, the expected folder and the library
		// that joins the base file among the basic files.
		String[][] cases = {{"armeabi-v7a", "native_library-v7a", "libs/armeabi-v7a", "libgame-v7a.so"},
				{"armeabi", "native_library", "libs/armeabi", "libgame.so"},
				{"x86", "native_library-x86", "libs/x86", "libgame-x86.so"}};
		// Saved so finally can restore it for later tests.
		String abi = Build.CPU_ABI;
		try {
			for (String[] c : cases) {
				setAbi(c[0]);
				assertEquals(c[1], shipped.getNativeModuleName());
				assertEquals(c[2] + "/", shipped.getNativeModuleFolder());
				assertEquals(c[2], locator.getRelativeNativeLibraryFolder());
				assertEquals(new TreeSet<>(Arrays.asList(base, c[3])), names(shipped.getBasicModuleFiles()));
			}
			setAbi("armeabi-v7a");
			// Without a v7a module, armeabi-v7a falls back to native_library.
			assertEquals("native_library", noV7a.getNativeModuleName());
			assertEquals(new TreeSet<>(Arrays.asList("l")), names(noV7a.getBasicModuleFiles()));
			// An unknown ABI leaves only the base file, and asking for the library folder throws
			// with the ABI in its message.
			setAbi("mips");
			assertEquals(new TreeSet<>(Arrays.asList(base)), names(shipped.getBasicModuleFiles()));
			try {
				locator.getRelativeNativeLibraryFolder();
				fail();
			} catch (RuntimeException expected) {
				assertTrue(expected.getMessage().contains("mips"));
			}
		} finally {
			setAbi(abi);
		}
	}
}
