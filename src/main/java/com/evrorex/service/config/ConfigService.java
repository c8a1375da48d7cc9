package com.evrorex.service.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.SLConfigModel;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the bundled configuration and the feeds its modules name.
 */
public class ConfigService {

	private static final String SUPPORT = "support";
	private static ConfigService instance = new ConfigService();

	public static ConfigService getInstance() {
		return instance;
	}

	/**
	 * Copies the bundled support files into the external directory, then reads assets/config.json.
	 */
	public SLConfigModel loadConfig(Context context) throws IOException {
		AssetManager assets = context.getAssets();
		for (String name : assets.list(SUPPORT))
			IOHelper.copy(assets.open(SUPPORT + "/" + name), IOHelper.getExternalDirectory() + name);
		try (InputStream in = assets.open("config.json")) {
			return ParserHelper.getObjectMapper().readValue(in, SLConfigModel.class);
		}
	}

	/**
	 * The feed at url: support:// and cache:// name a file of the external directory; any other
	 * url is fetched and kept under the cache id for the cache time, unless forceRefresh. Every
	 * feed is JSON fetched with GET, so format and postData are not read.
	 */
	public FeedInfo getFeed(Context context, String url, String cacheId, String format, CacheSettings cache, boolean forceRefresh,
			String elementPath, String postData) throws IOException {
		String raw;
		if (url.startsWith("support://") || url.startsWith("cache://")) {
			String name = url.replace("cache://", "").replace("support://", "");
			raw = new String(IOHelper.readExternal(name).getData(), StandardCharsets.UTF_8);
		} else {
			String name = "feed_" + cacheId;
			File file = new File(IOHelper.getExternalDirectory() + name);
			long age = System.currentTimeMillis() - file.lastModified();
			if (!forceRefresh && file.isFile() && age < cache.getCacheTime() * 1000L) {
				raw = new String(IOHelper.readExternal(name).getData(), StandardCharsets.UTF_8);
			} else {
				raw = HttpClientHelper.getInstance().getDataAsString(url);
				IOHelper.writeStorage(file.getAbsolutePath(), raw);
			}
		}
		return new FeedInfo(raw, elementPath);
	}
}
