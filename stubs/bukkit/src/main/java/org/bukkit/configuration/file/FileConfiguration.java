/*
 * Stand-in for Bukkit's FileConfiguration (not Bukkit's own code): a Configuration read from and
 * written to a YAML file; saving writes the defaults too when copyDefaults is on.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends Configuration {

	public void load(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			Map<String, Object> loaded = new Yaml().load(in);
			root = loaded == null ? new LinkedHashMap<String, Object>() : loaded;
		} finally {
			in.close();
		}
	}

	public void save(File file) throws IOException {
		if (options().copyDefaults()) {
			for (Map.Entry<String, Object> each : defaults.entrySet()) {
				if (!isSet(each.getKey())) {
					set(each.getKey(), each.getValue());
				}
			}
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Writer out = new FileWriter(file);
		try {
			new Yaml(options).dump(root, out);
		} finally {
			out.close();
		}
	}
}
