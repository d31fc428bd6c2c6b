/*
 * Turns one project into a series of packages that differ only in a few lines of chosen files. The
 * constructor checks the required keys and splits the modify template into entries. Each entry
 * holds a file, a line number and a line text with #macro names. doBatch takes a list of maps from
 * macro name to value. For each map it fills the macros, writes the lines through a PackManager,
 * packages with the keystore, names the output with the name template and tells the optional
 * listener whether that map succeeded.
 */
package build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Attributes;
import model.KeyStore;

import tools.CommandWrapper;
import tools.Files;

/**
 * Loads config.xml, the project config and the keystore config into one Attributes. It parses the
 * modify template into entries, then for each map of macro values rewrites the listed lines and
 * packages once.
 */
public class BatchPack {

	/**
	 * 修改模板列表
	 */
	class ModifyDefineEntryList extends ArrayList<ModifyDefineEntry> {

		private static final long serialVersionUID = -2933762499324209184L;

		/**
		 * Entries must come in through add so that the entry's macro list is built and its run
		 * template is set. parseTemplate relies on this.
		 */
		@Override
		public boolean add(ModifyDefineEntry e) {
			// 初始化每个宏列表
			e.initMacros();
			
			return super.add(e);
		}
		
		/**
		 * 对每个宏表进行宏替换
		 * @param macro
		 * @param value
		 */
		void macroReplace(String macro, String value) {
			// Entries without the macro are skipped and keep their run template.
			for (ModifyDefineEntry entry : this) {
				if (entry.macros.contains(macro)) {
					entry.macroReplace(macro, value);
				}
			}
		}
	}

	/**
	 * One object serves the whole batch. config.xml, the project config and the keystore config
	 * are all loaded into it, and it is handed to every PackManager.
	 */
	private Attributes attributes = new Attributes(); // 配置文件，包括项目名称，版本之类的信息
	private String nameTemplate; // 打包后自动重命名的模板
	private String modifyTemplate; // 待替换的xml文件模板
	
	private KeyStore keyStore;
	private File outDir; // 打包输出目录
	/** 修改模板列表 */
	private ModifyDefineEntryList defineTemplates; // 这一项算是初始化模板后，将属于模板内的属性值去除后剩下的部分
	
	/**
	 * Optional; while null, doBatch gives no callbacks.
	 */
	private onBatchListener onBatchListener;
	
	/**
	 * 不用在意这些稀奇古怪的key，建议用其启动参数的缩写，如fc，dpi之类的，读起来会舒服点
	 *
	 */
	public static final String KEY_NAME_TEMPLATE = "nameTemplate";
	public static final String KEY_KEYSTORE = "keystore";
	public static final String KEY_PATH = "path";
	public static final String KEY_MODIFY_TEMPLATE = "modifyTemplate";
	public static final String KEY_OUT_DIR = "outDir";
	
	/**
	 * 解析替换模板
	 */
	public class ModifyDefineTemplateParser {

		public ModifyDefineTemplateParser() {
			
		}
		
		/** 初始化模板，包括文件路径，修改的行号，以及替换的文本 */
		ModifyDefineEntryList parseTemplate(String template) {
			// 将template分割为一个个的小份
			// {path,line,mdf}
			String replaceRegExp = "\\{(.+?)(?=,\\d+,),(\\d+),(.+?)\\}(?=,|\\z)";
			// For "{res/values/ids.xml,4,<id>#pubID</id>},{AndroidManifest.xml,9,x}" this finds
			// two entries. Group 1 is the path up to the first ",digits,". Group 2 is the line
			// number. Group 3 is the text up to the first '}' that is followed by a comma or the
			// end of input. Text that fits no entry is passed over by find.
			Pattern pattern = Pattern.compile(replaceRegExp);
			Matcher matcher = pattern.matcher(template);
			
			System.out.println(template);
			
			ModifyDefineEntryList entries = new ModifyDefineEntryList();
			while(matcher.find()) {
				ModifyDefineEntry entry = new ModifyDefineEntry();
				entry.modifyFilePath = matcher.group(1);
				// \d+ guarantees digits, but a number above Integer.MAX_VALUE still makes parseInt
				// throw NumberFormatException.
				entry.line = Integer.parseInt(matcher.group(2));
				entry.modifyDefineTemplate = matcher.group(3);
				
				entries.add(entry);
			}
			
			// An empty template, or one with no well-formed entry, ends construction with a
			// ConfigError.
			if (entries.isEmpty()) {
				throw new ConfigError("解析修改定义列表出错");
			}
			
			return entries;
		}
	}

	/**
	 * 定义修改的模板，算是将{文件路径，修改行数，修改字段}封装成一个类
	 * 该类存储了文件可能被修改的路径，行数，以及修改后该行的内容
	 *
	 */
	class ModifyDefineEntry {
		String modifyFilePath; // 待修改的文件路径
		int line; // 修改的位置
		
		/**
		 * 修改模板，从定义模板中提取出，此处并不是目标模板，而只是定义目标所需修改的模板，因为此处仍有变量没有替换
		 */
		String modifyDefineTemplate; 
		
		/**
		 * 修改运行模板，将定义模板中的变量进行替换后所得，它直接交由修改器进行修改
		 */
		String modifyRunTemplate;
		
		/**
		 * 修改定义模板中的宏列表
		 */
		List<String> macros = new LinkedList<String>();

		/**
		 * For "id=#pubID_#ch" the macros are "pubID_" and "ch", since \w takes letters, digits and
		 * underscore. Repeated names are kept in order. Copying the define template into the run
		 * template makes a fresh entry usable before any replacement.
		 */
		void initMacros() {
			// 匹配宏
			String replaceRegExp = "#(\\w+)";
			Pattern pattern = Pattern.compile(replaceRegExp);
			Matcher macroMatcher = pattern.matcher(modifyDefineTemplate);
			
			macros.clear();
			modifyRunTemplate = modifyDefineTemplate;
			while(macroMatcher.find()) {
				macros.add(macroMatcher.group(1));
			}
			
		}
		
		/**
		 * 将修改定义模板中的宏使用运行值替换掉，以成为修改运行模板
		 * @param macro
		 * @param value
		 */
		void macroReplace(String macro, String value) {
			// Each call fills one more macro into the run template. The replace is literal and
			// matches prefixes too: "#pub" also rewrites the start of "#pubID".
			modifyRunTemplate = modifyRunTemplate.replace("#" + macro, value);
		}

	}
	
	/**
	 * 配置文件出错
	 *
	 */
	public class ConfigError extends Error {

		private static final long serialVersionUID = 1L;
		
		public ConfigError(String msg) {
			super(msg);
		}
		
	}
	
	/**
	 * 初始化批量任务
	 * @param projectBatchConfigPath
	 */
	public BatchPack(String projectBatchConfigPath) {
		// ConfigError is an Error, so it needs no throws clause. It ends construction, and only
		// its message is kept, not the cause. config.xml is looked up in the working directory.
		try {
			attributes.loadFromXML(new FileInputStream(new File("config.xml")));
			System.out.println("init config:" + attributes);
		} catch (Exception ex) {
			throw new ConfigError("读取config配置文件");
		}
		
		try {
			// This load goes into the same attributes as config.xml, after it.
			attributes.loadFromXML(new FileInputStream(new File(projectBatchConfigPath)));
		} catch (Exception ex) {
			throw new ConfigError("读取或解析" + projectBatchConfigPath + "失败");
		}
		
		// The order is required. initConfig reads keys from both loads. parseTemplate then needs
		// the modifyTemplate that initConfig sets.
		initConfig();
		
		// 尚未替换过宏的修改目标定义列表
		ModifyDefineTemplateParser parser = new ModifyDefineTemplateParser();
		defineTemplates = parser.parseTemplate(modifyTemplate);
		
		System.out.println("Macro contains list:");
		for (String macro : getMacros()) {
			System.out.println(macro);
		}
	}
	
	public void setOnBatchListener(BatchPack.onBatchListener onBatchListener) {
		this.onBatchListener = onBatchListener;
	}

	/**
	 * 从属性中读取必要信息进行初始化操作
	 */
	private void initConfig() {
		if (attributes.getProperty(KEY_PATH) != null) {
			// 初始化环境变量 ,在执行路径下添加的工具路径
			StringBuilder sb = new StringBuilder();
			// Entries are separated by ';'. Each one is resolved against the working directory and
			// gets a trailing ';', so "tools;sdk" yields two ';'-terminated absolute paths.
			String[] paths = attributes.getProperty(KEY_PATH).split(";");
			String parentPath = new File("").getAbsolutePath();
			for (String aPath : paths) {
				sb.append(Files.convert2AbsolutePath(parentPath, aPath) + ";");
			}
			CommandWrapper.INIT_PATH = sb.toString();
			System.err.println("set path=" + sb);
		} else {
			throw new ConfigError("未设置环境变量");
		}
		
		try {
			// Loading the class runs its static initializers. If it is missing, the error is only
			// printed and setup goes on.
			Class.forName("model.AndroidTarget");
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		}
		
		nameTemplate = attributes.getProperty(KEY_NAME_TEMPLATE);
		if (nameTemplate == null) {
			throw new ConfigError("未配置命名模板!");
		}
		
		modifyTemplate = attributes.getProperty(KEY_MODIFY_TEMPLATE);
		if (modifyTemplate == null) {
			throw new ConfigError("未配置修改模板!");
		}
		
		String keyStoreConfigPath = attributes.getProperty(KEY_KEYSTORE);
		if (keyStoreConfigPath != null) {
			try {
				// The keystore config is merged into the shared attributes before getKeyStore
				// reads it.
				attributes.loadFromXML(new FileInputStream(new File(keyStoreConfigPath)));
				keyStore = attributes.getKeyStore();
				// The key path is resolved against the working directory and stored back as an
				// absolute path.
				File keyFile = new File(keyStore.keyPath);
				// 签名密钥文件转换为绝对路径
				keyStore.keyPath = keyFile.getAbsolutePath();
			} catch (Exception e) {
				
				e.printStackTrace();
				throw new ConfigError("读取签名配置文件失败!");
			}
		} else {
			throw new ConfigError("未配置签名!");
		}
		
		// 输出目录
		if (attributes.getProperty(KEY_OUT_DIR) != null) {
			// A relative output directory resolves against the working directory. Without the key
			// it defaults to "apks".
			outDir = new File(attributes.getProperty(KEY_OUT_DIR));
		} else {
			outDir = new File("apks");
		}
		
		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		System.out.println("init config complete" + attributes);
	}

	/**
	 * 获取配置属性
	 * @return
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * 获取该模板可利用的宏
	 * @return
	 */
	public LinkedList<String> getMacros() {
		// Entries are walked in list order and repeats are kept, so a macro used by two entries is
		// listed twice.
		LinkedList<String> macros = new LinkedList<String>();
		for (ModifyDefineEntry entry : defineTemplates) {
			macros.addAll(entry.macros);
		}
		
		return macros;
	}

	/**
	 * 开始进行批量打包，没有则直接更名，此部分已封装至PackManager
	 * @param runValues 替换的值表，其中值的类型都为字符串
	 */
	public void doBatch(List<Map<String, String>> runValues) {
		
		IModify modifier;
		IName renamer;

		// Packaging runs once per map: each run template starts again from its define template,
		// every key of the map fills its macro in, and the listener gets the whole map.
		for (Map<String, String> macroReplaces : runValues) {
			for (ModifyDefineEntry entry : defineTemplates) {
				// macroReplace overwrites run templates, so without this reset the second map
				// would find the first map's values instead of its macros.
				entry.modifyRunTemplate = entry.modifyDefineTemplate;
			}
			// A HashMap's key order is unspecified, so with overlapping names such as "pub" and
			// "pubID" the result depends on which key comes first. Keys that no entry uses change
			// nothing. Macros missing from the map stay as "#name".
			for (String aMacroName : macroReplaces.keySet()) {
				String replaceValue = macroReplaces.get(aMacroName);
				
				defineTemplates.macroReplace(aMacroName, replaceValue);
			}
				
			// A new PackManager is made for each map, sharing the batch's attributes.
			PackManager manager = new PackManager(attributes);
			boolean modified = true;
			for (ModifyDefineEntry entry : defineTemplates) {
				System.out.println(entry.modifyRunTemplate);
				modifier = new SimpleModify();
				// &= always evaluates its right side, so every entry is written even after an
				// earlier one fails. modified ends true only if all succeed.
				modified &= manager.doPreModify(modifier, 
									new File(entry.modifyFilePath), 
									new int[]{entry.line}, 
									new String[]{entry.modifyRunTemplate});
			}
			
			// 开始重命名
			renamer = new SimpleNaming();
			System.err.println(attributes.getProperty("pubID"));
			// If any write failed, doPackage is never called and the map is reported as failed.
			if (modified && manager.doPackage(outDir.getAbsoluteFile(), 
								  keyStore, 
								  renamer,
								  nameTemplate)) {
				if (onBatchListener != null) {
					onBatchListener.onTaskSuccess(this, macroReplaces);
				}
			} else {
				if (onBatchListener != null) {
					onBatchListener.onTaskFail(this, macroReplaces);
				}
			}
		}
		
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		System.out.println(new File("").getAbsolutePath());
		
		// Runs three passes on projects/test.project, each giving pubID a different value.
		BatchPack batch = new BatchPack("projects/test.project");
		
		String pubIDs[] = {"lbb", "ddd", "eexx"};
		
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		for (String value : pubIDs) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("pubID", value);
			list.add(map);
		}
	
		batch.doBatch(list);
	}
	
	/**
	 * Both callbacks get the batch and the same map that drove that pass.
	 */
	public static interface onBatchListener {
		
		/** 任务成功 */
		void onTaskSuccess(BatchPack batch, Map<String, String> macroReplaces);
		
		/** 任务失败 */
		void onTaskFail(BatchPack batch, Map<String, String> macroReplaces);
	}
}
