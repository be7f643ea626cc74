/*
 * Reads an XML descriptor of resource files and named modules with Simple XML's Persister, then
 * answers which files to download or extract. After parsing, commit hooks split each module's
 * space-separated file list and index modules and files by name. They also resolve each file's
 * local path under baseFolder for "libs/" entries and under assetsFolder otherwise. Module queries
 * filter by CPU through MetaInfo so that one native library variant is chosen. setAssetsFolder and
 * setBaseFolder must be called before parse, since paths are fixed while parsing.
 */
package com.misarel.poseidon;

import com.misarel.happyfish.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persister;

@Root
public class ResourceLocationConfig {
	/**
	 * The prefix to which the download task appends each file's relative path.
	 */
	@Attribute(name="baseUrl")
	private String baseUrl;
	
	@Attribute(name="resolutions")
	private String resolutions;
	
	@ElementList(name="modules", entry="module", type=ModuleConfigEntry.class)
	private List<ModuleConfigEntry> moduleEntries;
	
	/**
	 * Built in commit and keyed by module name; with a duplicate name, the later module wins.
	 */
	private Map<String, ModuleConfigEntry> modules;
	
	@ElementList(name="resources", entry="file", type=FileConfigEntry.class)
	private List<FileConfigEntry> resourceEntries;
  /**
   * Static, so both folders are shared by every parsed descriptor and must be set before parsing.
   */
  private static String assetsFolder = "";
  private static String baseFolder = "";
	
  public static void setAssetsFolder(String at) {
    assetsFolder = at;
  }
  
  public static void setBaseFolder(String bf) {
    baseFolder = bf;
  }

  /**
   * Runs after Persister has filled the attribute and list fields, which is why it can read
   * moduleEntries and resourceEntries.
   */
  @Commit
  private void commit() {
    modules = new HashMap<String, ModuleConfigEntry>(moduleEntries.size());
    for (ModuleConfigEntry mce : moduleEntries) {
      modules.put(mce.getName(), mce);
    }
    
    resources = new HashMap<String, FileConfigEntry>(resourceEntries.size());
    for (FileConfigEntry fce : resourceEntries) {
      // Rejects the whole descriptor if any path has a ".." segment, so no resolved path can climb
      // above its folder.
      if (!isContainedPath(fce.relativePath)) {
        throw new IllegalArgumentException("Invalid resource path: " + fce.relativePath);
      }
      // Example: "libs/armeabi/libfoo.so" becomes baseFolder + "/libs/armeabi/libfoo.so", while
      // "img/a.png" becomes assetsFolder + "/img/a.png".
      if(fce.relativePath.startsWith("libs/")){
        fce.path = baseFolder + "/" + fce.relativePath;
      } else {
        fce.path = assetsFolder + "/" + fce.relativePath;
      }
      // Keyed by file name; module file lists refer to these names, and a duplicate name
      // overwrites the earlier entry.
      resources.put(fce.getName(), fce);
    }
  }

  private static boolean isContainedPath(String relative) {
    // Splits on both forward and back slashes, and only a whole segment equal to ".." is refused:
    // "a\..\b" fails, "a..b" passes.
    for (String part : relative.split("[/\\\\]")) {
      if (part.equals("..")) {
        return false;
      }
    }
    return true;
  }
  
	private Map<String, FileConfigEntry> resources;
	
	/**
	 * The stream is closed in finally; close errors are only logged, while parse and commit errors
	 * reach the caller.
	 */
	public static ResourceLocationConfig parse(String path) throws Exception {
		
		Persister ps = new Persister();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path);
			return ps.read(ResourceLocationConfig.class, fin);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception ex) {
					LogUtils.e("", ex);
				}
			}
		}
	}
	
	/**
	 * The result keeps the order and length of names, with null for any name not in the
	 * descriptor.
	 */
	public FileConfigEntry[] getResources(String[] names) {
		FileConfigEntry[] fces = new FileConfigEntry[names.length];
		for (int i = 0; i < names.length; ++i) {
			fces[i] = resources.get(names[i]);
		}
		
		return fces;
	}
	
	public boolean containsModule(String module) {
		return modules.containsKey(module);
	}
	
	/**
	 * Keeps the module's file order and throws if the module or any file it lists is missing.
	 */
	public List<FileConfigEntry> getModuleFiles(String module) throws FileNotFoundException {
		ModuleConfigEntry mce = modules.get(module);
		if (mce == null) {
			throw new FileNotFoundException("Module '" + module + "' does not found");
		}

		List<String> files = mce.getFileNames();
		List<FileConfigEntry> list = new ArrayList<ResourceLocationConfig.FileConfigEntry>(files.size());
		for (String f : files) {
			FileConfigEntry fce = resources.get(f);
			if (fce == null) {
				throw new FileNotFoundException("File '" + f + "' in module '" + module + "' does not found");
			}
			
			list.add(fce);
		}
		
		return list;
	}
	
	private boolean isModuleForCpu(String module) {
		if(module.equals("native_library")){
			// The generic ARM library is used only when the device is not ARMv7-A or no v7a module
			// exists. Example: an ARMv7-A device with both modules picks only
			// "native_library-v7a". Non-native modules always pass.
			return MetaInfo.isCpuArm() && (!MetaInfo.isCpuArmv7a() || !this.modules.containsKey("native_library-v7a"));
		} else if (module.equals("native_library-v7a")){
			return MetaInfo.isCpuArmv7a();
		} else if(module.equals("native_library-x86")){
			return MetaInfo.isCpuX86();
		} else {
			return true;
		}
	}
	
	/**
	 * Joins files of basic, CPU-matching modules, counting each name once; list order follows
	 * HashMap iteration and is not fixed.
	 */
	public List<FileConfigEntry> getBasicModuleFiles() throws FileNotFoundException {
		Map<String, FileConfigEntry> map = new HashMap<String, ResourceLocationConfig.FileConfigEntry>();
		for (ModuleConfigEntry mce : modules.values()) {
			if (mce.isBasic() && isModuleForCpu(mce.getName())) {
				List<String> files = mce.getFileNames();
				for (String file : files) {
					if (!map.containsKey(file)) {
						FileConfigEntry fce = resources.get(file);
						if (fce == null) {
							throw new FileNotFoundException("File '" + file + "' in module '" + mce.getName() + "' does not found");
						}
						
						map.put(file, fce);
					}
				}
			}
		}
		
		return new ArrayList<ResourceLocationConfig.FileConfigEntry>(map.values());
	}

	/**
	 * Unlike getBasicModuleFiles, names with no file entry are skipped rather than causing an
	 * exception.
	 */
	public List<FileConfigEntry> getAllModuleFiles() throws FileNotFoundException {
		Map<String, FileConfigEntry> map = new HashMap<String, ResourceLocationConfig.FileConfigEntry>();
		for (ModuleConfigEntry mce : modules.values()) {
			if(isModuleForCpu(mce.getName())){
				List<String> files = mce.getFileNames();
				for (String file : files) {
					if (!map.containsKey(file)) {
						FileConfigEntry fce = resources.get(file);
						if (fce != null) {
							map.put(file, fce);
						}
					}
				}
			}
		}
		
		return new ArrayList<ResourceLocationConfig.FileConfigEntry>(map.values());
	}

  /**
   * Uses the extract flag alone, with no CPU filter, and throws on a missing file entry.
   */
  public List<FileConfigEntry> getExtractFiles() throws FileNotFoundException {
    Map<String, FileConfigEntry> map = new HashMap<String, ResourceLocationConfig.FileConfigEntry>();
    for (ModuleConfigEntry mce : modules.values()) {
      if (mce.extract) {
        List<String> files = mce.getFileNames();
        for (String file : files) {
          if (!map.containsKey(file)) {
            FileConfigEntry fce = resources.get(file);
            if (fce == null) {
              throw new FileNotFoundException("File '" + file + "' in module '" + mce.getName() + "' does not found");
            }
            
            map.put(file, fce);
          }
        }
      }
    }
    
    return new ArrayList<ResourceLocationConfig.FileConfigEntry>(map.values());
  }

	public List<FileConfigEntry> getAllFiles() throws FileNotFoundException {
		return this.resourceEntries;
	}
	
	public String getResolutions() {
		return resolutions;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Prefers v7a, then generic ARM, then x86, and falls back to "native_library". Example: an x86
	 * device with no x86 module gets "native_library".
	 */
	public String getNativeModuleName() {
		if(MetaInfo.isCpuArmv7a() && modules.containsKey("native_library-v7a")) {
			return "native_library-v7a";
		} else if (MetaInfo.isCpuArm()){
			return "native_library";
		} else if (MetaInfo.isCpuX86() && modules.containsKey("native_library-x86")){
			return "native_library-x86";
		}
		return "native_library";
	}
	
	/**
	 * Maps the chosen module to its library folder, in the same form as the "libs/" prefix used
	 * for path resolution.
	 */
	public String getNativeModuleFolder(){
		String libName = getNativeModuleName();
		if(libName != null){
			if(libName.equals("native_library")){
				return "libs/armeabi/";
			} else if (libName.equals("native_library-v7a")){
				return "libs/armeabi-v7a/";
			} else if (libName.equals("native_library-x86")) {
        return "libs/x86/";
			}
		}    
		return null;
	}
	
	
	/**
	 * Throws FileNotFoundException if the chosen module or one of its files is absent from the
	 * descriptor.
	 */
	public List<FileConfigEntry> getNativeLibraries() throws FileNotFoundException{
		String moduleName = getNativeModuleName();
		if(moduleName != null){
			return getModuleFiles(moduleName);
		} else {
			return null;
		}
	}
	
	public static class ModuleConfigEntry {
	    @Attribute(name="name")
	    private String name;
	    
	    @Attribute(name="isBasic", required=false)
	    private boolean basic = false;

      @Attribute(name="extract", required=false)
      private boolean extract = false;
	    
	    @Attribute(name="files")
	    private String filesString;
	    
	    private List<String> fileNames;
	    
	    public String getName() {
	    	return this.name;
	    }
	    
	    public boolean isBasic() {
	    	return basic;
	    }
	    
	    public List<String> getFileNames() {
	    	return fileNames;
	    }
	    
	    /**
	     * Splits on single spaces, so "a b" gives [a, b] and two spaces in a row give an empty
	     * name.
	     */
	    @Commit
	    public void commit() {
	    	String[] ss = filesString.split(" ");
	    	fileNames = new ArrayList<String>(ss.length);
	    	for (int i = 0; i < ss.length; ++i) {
	    		fileNames.add(ss[i]);
	    	}
	    }
	}
	
	public static class FileConfigEntry {
	    @Attribute(name="name")
	    private String name;
	    
	    @Attribute(name="path")
	    private String relativePath;

	    /**
	     * Not read from XML; the outer commit fills it with the resolved local path.
	     */
	    private String path;
	    
	    /**
	     * Compared with the local file length by the download task to decide whether to fetch the
	     * file again.
	     */
	    @Attribute(name="size")
	    private int size;
	    
	    public String getName() {
	    	return this.name;
	    }
	    
	    public String getPath() {
	    	return this.path;
	    }
	    
	    public int getSize() {
	    	return this.size;
	    }
	    
	    public String getRelativePath() {
	    	return relativePath;
	    }
	}
}
