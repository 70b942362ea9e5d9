package com.rallabex.maps.app.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Source description for a map, with field names mapped to JSON through Gson.
 */
public class MapSourceModel {
	public static final String IN_DB_CACHER = "Cache to database";
	public static final String IN_FILES_CACHER = "Cache to files";
	
	
	public long id;
	@SerializedName("cache")
	public String path;
	@SerializedName("function")
	public String function;
	public String[] servers;
	@SerializedName("title")
	public String title;

	@NonNull
	public String cacher = MapSourceModel.IN_DB_CACHER;

	@NonNull
	public String user_agent = "undefined";

	public boolean isCache = true;

	public MapSourceModel(long id) {
		this.id = id;
		
	}

	/**
	 * Only title, cache path and function are written; id, servers, cacher, user agent and isCache
	 * are left out.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("cache", path);
		values.put("function", function);


		return values;
	}


}
