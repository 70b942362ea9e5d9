/*
 * Lists saved GPS tracks in a grid, with one column in portrait and two otherwise, filled by a
 * cursor loader on the track list URI. Tapping a row opens the track edit dialog. Each row's menu
 * offers share, which exports GPX in the background and opens a send chooser, and delete, which
 * removes the track on a new thread. Import opens a content chooser and passes the returned URI to
 * TracksProviderHelper.importTrack. onAttach must run first, because it sets mActivity and
 * mConfiguration, which the view setup, row binding and export all use.
 */
package com.rallabex.maps.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.coderminus.maps.R;
import com.rallabex.adapters.CursorRecyclerViewAdapter;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.dialogs.Dialogs;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.FileUtils;
import com.rallabex.maps.app.utils.TrackSerializer;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.cursors.TrackPointsCursor;
import com.rallabex.maps.provider.cursors.TracksCursor;
import com.rallabex.maps.provider.db.tracks.TrackRecord;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;
import com.rallabex.view.CustomPopupMenu;
import com.rallabex.view.PropertyView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ManageTracksFragment extends Fragment {
	public static final String TAG = "manage_tracks_fragment";

	private SettingsActivity mActivity;
	/**
	 * Formats track distances in the list rows.
	 */
	private AppConfiguration mConfiguration;

	@NonNull
	public static ManageTracksFragment newInstance() {
		return new ManageTracksFragment();
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		Analytics.trackEvent(TAG);

		// Initialize the fragment view
		final View view = inflater.inflate(R.layout.fragment_manage_tracks, container, false);

		// Initialize Close button
		view.findViewById(R.id.fragment_manage_tracks_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mActivity.onBackPressed();

			}
		});

		// Initialize Import button
		view.findViewById(R.id.fragment_manage_tracks_import_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onImportClicked();
				}
		});

		mActivity.setTitle(R.string.fragment_manage_tracks_title);
		RecyclerView tracksRecyclerView = view.findViewById(R.id.fragment_manage_tracks_list);
		// Picks the column count from the orientation when the view is created: 1 in portrait, 2
		// otherwise.
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), Utils.isPortrait(getActivity()) ? 1 : 2);

		tracksRecyclerView.setLayoutManager(layoutManager);
		// Starts without a cursor; the loader started below supplies and replaces it.
		ManageTracksCursorAdapter tracksAdapter = new ManageTracksCursorAdapter(null, new CursorRecyclerViewAdapter.OnRecyclerItemClickListener() {
			@Override
			public void onItemClicked(final int position, final Cursor cursor) {
				onTrackClicked(cursor);
			}
		});
		tracksRecyclerView.setAdapter(tracksAdapter);

		Utils.initCursorLoader(getLoaderManager(), getActivity(), tracksAdapter, TracksContract.getTrackListUri(), R.layout.fragment_manage_tracks);
		return view;
	}

	private void onTrackClicked(final Cursor cursor) {
		// Builds the record from the cursor row of the clicked item and opens it for editing.
		TrackRecord track = TrackRecord.newInstance(cursor);
		Dialogs.showTrackEditDialog(getFragmentManager(), track);
	}

	private void onImportClicked() {
		// Request code 0; the chosen file comes back through onActivityResult.
		Intent target = new Intent(Intent.ACTION_GET_CONTENT);
		Uri uri = Uri.parse(Environment.getExternalStorageDirectory().
				getPath() + "/coderminus.maps/");

		target.setDataAndType(uri, "*/*");
		Intent intent = Intent.createChooser(target, "Select file with");
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data, such as a cancelled chooser, imports nothing; otherwise the
		// returned URI is imported.
		if(data != null) {
			Uri uri = data.getData();
			TracksProviderHelper.importTrack(getActivity().getContentResolver(), uri);
		}
	}

	/**
	 * Menu clicks are dispatched by comparing the item id with the string resources menu_delete
	 * and menu_share; other ids do nothing.
	 */
	private void onMenuClicked(final long trackId, @NonNull View view) {

		// Preparing menu items
		CustomPopupMenu.Builder itemsBuilder = new CustomPopupMenu.Builder()
				.add(R.drawable.ic_action_share, R.string.menu_share)
				.add(R.drawable.ic_action_delete, R.string.menu_delete);
		// Display menu items and handle clicks
		final CustomPopupMenu popupMenu = new CustomPopupMenu(mActivity, itemsBuilder.build(), R.layout.view_mapson_menu_list_item, R.drawable.img_box_with_shadow);
		popupMenu.setMenuItemClickListener(new CustomPopupMenu.OnCustomMenuItemClickListener() {
			@Override
			public void onItemClick(final int position, final long id) {
				if ((int) id == R.string.menu_delete) {
					onDeleteTrack(trackId);
				}
				else if((int) id == R.string.menu_share){
					onShareTrack(trackId);
				}
			}
		});
		popupMenu.showAsDropDown(view);
	}

	private void onShareTrack(long id) {
		// The export runs off the UI thread, and onPostExecute starts the chooser back on the UI
		// thread.
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(final Void... params) {
				return exportTrackToFile(id);
			}

			@Override
			protected void onPostExecute(final File file) {
				// file is null when the track row is missing or the export failed; nothing is
				// shared then.
				if (file == null) {
					return;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM , Uri.parse("file://" + file.getAbsolutePath()));
				String addr = "";
				// The address and body stay empty; only the subject names the file, for example
				// "MapsOn shared GPS track: Morning ride.gpx".
				String subject = "MapsOn shared GPS track: " + file.getName();
				String msg = "";

				intent.setType("application/octet-stream");
				intent.putExtra (android.content.Intent.EXTRA_EMAIL, new String[]{addr}) ;
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT,msg);
				startActivity(Intent.createChooser(intent, "Send mail..."));
			}
		}.execute();
	}

	/**
	 * Writes the track as GPX to "<writable storage>/coderminus.maps/tracks/<name>.gpx". It
	 * returns null if the track is not found or the file cannot be written; failures are logged.
	 */
	private File exportTrackToFile(long trackId){

		// Exports go to a tracks folder inside the writable storage directory, which is created if
		// it is missing.
		File exportDir =  new File(FileUtils.findWritableStorageDirectory(getContext(),"coderminus.maps"), "tracks");
		FileUtils.ensureFolderExists(exportDir);
		TrackSerializer.Type type = TrackSerializer.Type.GPX;

		// If the cursor has no row, file stays null and null is returned.
		TracksCursor tracksCursor = TracksProviderHelper.getTrackCursor(mActivity.getContentResolver(), trackId);

		File file = null;
		if(tracksCursor.moveToFirst()) {
			// The file is named after the track, so exporting the same track again overwrites the
			// earlier file.
			file = new File(exportDir, tracksCursor.getTrackName() + ".gpx");
			FileOutputStream fos = createXmlFileStream(file);
			XmlSerializer xmlSerializer = Xml.newSerializer();
			TrackSerializer trackSerializer = TrackSerializer.Factory.create(type);

			try {
				xmlSerializer.setOutput(fos, "UTF-8");
				// Declares the document standalone and turns on indentation before the first
				// element is written.
				xmlSerializer.startDocument(null, Boolean.valueOf(true));
				xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

				trackSerializer.writeHeader(xmlSerializer, tracksCursor.getTrackName());
				trackSerializer.writeTrackHeader(xmlSerializer, tracksCursor.getTrackName());
			} catch (Exception e) {
				// log any failure while writing the document header
				Log.e(TAG, e.getMessage());
				file = null;
			}

			// get the data from the ContentProvider
			Cursor cursor = mActivity.getContentResolver().query(
					TracksContract.getPointsUri(trackId), null, null, null, null);
			assert cursor != null;
			// Wraps the raw cursor to read typed point columns.
			TrackPointsCursor trackPointsCursor = new TrackPointsCursor(cursor);

			try {
				// Writes points in cursor order, one per row, as latitude, longitude, altitude and
				// time.
				while (trackPointsCursor.moveToNext()) {

					final double lat = trackPointsCursor.getLat();
					final double lon = trackPointsCursor.getLon();
					final double altitude = trackPointsCursor.getAlt();
					final long time = trackPointsCursor.getTime();


					// write the coordinate into the xml file

					trackSerializer.writePoint(xmlSerializer, lat, lon, altitude, time);
				}

				// write ending tags
				trackSerializer.writeTrackFooter(xmlSerializer);
				trackSerializer.writeFooter(xmlSerializer);

				// finish off the XML file an flush the data
				// also close the link to the FileOutputStream
				xmlSerializer.endDocument();
				// Flushes before closing, so buffered XML reaches the file.
				xmlSerializer.flush();
				fos.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				file = null;
			} finally {
				// The points cursor is closed whether writing succeeded or not.
				cursor.close();
				// Closes the stream also when writing failed; a second close does nothing.
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException ignored) {
					// a failed write has been logged above already
				}
			}
		}
		// Closed on both paths, including when no track row was found.
		tracksCursor.close();
		return file;
	}
	// Opens an output stream for the XML file, creating the file if needed
	private FileOutputStream createXmlFileStream(File xmlFile) {

		// We will need a FileOutputStream for the created XML file
		FileOutputStream fos = null;

		boolean success = false;
		try {
			// Returns false when the file already exists.
			success = xmlFile.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "exception in createNewFile() method");
		}

		// value of success will be false if the file already exists
		if (success == false) {
			Log.i(TAG, "XML track file already exists. Re-writing...");
		}

		// prepare the FileOutputStream
		try {
			// Opening the stream truncates any existing content. On failure the method returns
			// null.
			fos = new FileOutputStream(xmlFile);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}

		return fos;
	}

	private void onDeleteTrack(final long id) {
		// Runs the delete on a new thread so the content resolver call does not block the UI
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mActivity.getContentResolver().delete(TrackRecord.getDeleteUri(id), null, null);
			}
		}).start();
	}

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);

		try {
			mActivity = (SettingsActivity) getActivity();
			// The configuration is fetched once here and reused for every row's distance text.
			mConfiguration = AppConfiguration.getInstance(getContext());
		}
		catch(final ClassCastException e) {
			throw new ClassCastException(context.toString() + " is not MainActivity");
		}
	}

	/**
	 * Inner class, so rows can reach mConfiguration and onMenuClicked of the enclosing fragment.
	 */
	private class ManageTracksCursorAdapter extends CursorRecyclerViewAdapter<ManageTracksCursorAdapter.ViewHolder> {
		ManageTracksCursorAdapter(final Cursor cursor, final OnRecyclerItemClickListener onItemClickListener) {
			super(cursor, onItemClickListener);
		}

		@NonNull @Override
		public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_track_list_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull final ViewHolder holder, final Cursor cursor) {
			holder.bind(cursor);
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			@NonNull private final PropertyView mNameProperty;
			@NonNull private final PropertyView mDescriptionProperty;
			@NonNull private final PropertyView mDateProperty;
			@NonNull private final PropertyView mDistanceProperty;
			private final View mMenuButton;

			ViewHolder(@NonNull final View itemView) {
				super(itemView);
				mNameProperty = itemView.findViewById(R.id.track_list_item_name_property);
				mDescriptionProperty = itemView.findViewById(R.id.track_list_item_description_property);
				mDateProperty = itemView.findViewById(R.id.track_list_item_date_property);
				mDistanceProperty = itemView.findViewById(R.id.track_list_item_distance_property);
				mMenuButton = itemView.findViewById(R.id.track_list_item_menu_button);
			}

			/**
			 * Reads a TrackRecord from the current cursor row. Distance is stored as text and is
			 * parsed before formatting; for example, "1523.4" becomes 1523.4, which the
			 * configuration then formats.
			 */
			void bind(final Cursor cursor) {
				final TrackRecord track = TrackRecord.newInstance(cursor);
				mNameProperty.setValue(track.name);
				mDescriptionProperty.setValue(track.description);
				mDateProperty.setValue(track.date);
				if(track.distance != null) {
					mDistanceProperty.setValue(mConfiguration.formatDistance(getContext(), Double.parseDouble(track.distance)));
				}

				// The listener is replaced on each bind, so a recycled row always opens the menu
				// for the track it currently shows.
				mMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(@NonNull final View view) {
						onMenuClicked(track.id, view);
					}
				});
			}
		}
	}
}
