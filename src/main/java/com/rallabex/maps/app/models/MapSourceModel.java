/*
 * Holds one map source's settings; the SerializedName annotations let Gson fill title, function,
 * and path from the JSON key cache. toContentValues copies only title, path and function into
 * provider columns, so id, servers, cacher, user_agent and isCache are not part of the written
 * row.
 */
package com.rallabex.maps.app.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.google.gson.annotations.SerializedName;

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
	public String user_agent = AppConfiguration.USER_AGENT_UNDEFINED;

	public boolean isCache = true;

	public MapSourceModel(long id) {
		this.id = id;
		
	}

	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put(MapSourceContract.MapsColumns.TITLE, title);
		values.put(MapSourceContract.MapsColumns.CACHE_PATH, path);
		values.put(MapSourceContract.MapsColumns.FUNCTION, function);


		return values;
	}


}
