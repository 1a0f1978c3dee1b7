/*
 * Shows the user's bookmarked deals as a single-column list built from the "bookmarks" entry in
 * default shared preferences. loadBookmarks parses that entry into Deal objects in the shared
 * deals list, notifies the adapter, and then shows exactly one of the list, the empty layout or
 * neither while the progress bar spins. The inner adapter reads the same list and the
 * AppPreferences field to bind each row. A row tap opens the deal unless it has expired, and the
 * delete icon toggles the bookmark and reloads the list. loadBookmarks needs the views, adapter
 * and preferences from onViewCreated to exist first.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.load.engine.GlideException;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment {

	/**
	 * Set in onAttach; onViewCreated and loadBookmarks use it, so they can only run after attach.
	 */
	Context context;

	RecyclerView recyclerView;
	BookmarksFragment.BookmarksAdapter adapter;
	ProgressBar progressBar;

	LinearLayout emptyLayout;

	/**
	 * Filled in place by loadBookmarks and read by the adapter, so both always see the same list
	 * object.
	 */
	private List<Deal> deals = new ArrayList<>();

	/**
	 * Created in onViewCreated; onBindViewHolder reads "device_language" from it.
	 */
	AppPreferences preferences;

	public BookmarksFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement Listener, otherwise attaching fails at once.
		if (!(context instanceof Listener))
			throw new RuntimeException(context.toString() + " must implement IBookmarksListener");

		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bookmarks, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display both onViewCreated and onResume load, which is harmless because
		// loadBookmarks clears the list first.
		loadBookmarks();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		preferences = new AppPreferences(context.getApplicationContext());
		emptyLayout = view.findViewById(R.id.ll_empty);
		// Starting state: only the progress bar is visible until loadBookmarks picks an outcome.
		emptyLayout.setVisibility(View.GONE);

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setVisibility(View.GONE);

		progressBar = view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		// A staggered grid with span count 1 lays the rows out as one vertical column.
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

		adapter = new BookmarksFragment.BookmarksAdapter(context);
		recyclerView.setAdapter(adapter);

		// Fetch deals
		loadBookmarks();
	}

	/**
	 * Ends in one of three states: an empty string or an object with no keys shows the empty
	 * layout, a successful parse shows the list, and any exception shows the empty layout. For
	 * example, a stored value of {"42":[{"campaign":"<deal JSON>"}]} yields one Deal, parsed by
	 * Gson from the campaign string.
	 */
	private void loadBookmarks() {
		// Clear old deals data
		deals.clear();

		// The "" default covers the case where no bookmarks have ever been saved.
		String preferenceText = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("bookmarks", "");

		if (preferenceText.equalsIgnoreCase("")) {
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {

			try {
				JSONObject jsonObject = new JSONObject(preferenceText);
				if (jsonObject.length() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				} else {
					// Only keys whose value is a JSONArray are collected, in the order JSONObject
					// iteration returns them.
					List<String> jsonObjectKeys = new ArrayList<>();
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (jsonObject.get(key) instanceof JSONArray) {
							// Do something with key because the actual object is in the form of an array
							jsonObjectKeys.add(key);
						}
					}
					// Index i reads the i-th collected key, and only element 0 of each array is
					// used.
					for (int i = 0; i < jsonObject.length(); i++) {
						JSONObject bookmark = jsonObject.getJSONArray(jsonObjectKeys.get(i)).getJSONObject(0);
						String json = bookmark.getString("campaign");

						Deal deal = new Gson().fromJson(json, Deal.class);
						deals.add(deal);
					}
					// The whole list is replaced, so every position is refreshed rather than
					// single items.
					adapter.notifyDataSetChanged();
					emptyLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Deals added before the failure stay in the list while it is hidden.
				e.printStackTrace();

				emptyLayout.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the fragment's deals and preferences fields directly instead of holding its own copy.
	 */
	private class BookmarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		Context context;

		public BookmarksAdapter(Context context) {
			this.context = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_recyclerview_bookmark_activity, parent, false);

			return new BookmarkViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Deal deal = deals.get(position);

			BookmarkViewHolder viewHolder = (BookmarkViewHolder) holder;

			// The deal-type view is hidden on every row, although its text is still set below.
			viewHolder.dealType.setVisibility(View.GONE);

			String url;
			// Only "in" selects the Bahasa title and image URL; any other value, including the
			// "en" default, uses English.
			if (preferences.getString("device_language", "en").equalsIgnoreCase("in")) {
				viewHolder.title.setText(deal.bahasaName);
				url = deal.bahasaLs;
			} else {
				viewHolder.title.setText(deal.englishName);
				url = deal.englishLs;
			}

			// Show shimmer while the image loads
			viewHolder.shimmerLayout.setVisibility(View.VISIBLE);
			// The shimmer stays visible until one of the Glide listener callbacks hides it.
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.dummyImage.setVisibility(View.GONE);

			RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context)
					.load(url);
			// Both callbacks return false, so Glide still applies its normal handling to the
			// target after they run.
			requestBuilder.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					viewHolder.dummyImage.setVisibility(View.VISIBLE);

					// Stop shimmer
					viewHolder.shimmerLayout.stopShimmer();
					viewHolder.shimmerLayout.setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

					viewHolder.dummyImage.setVisibility(View.GONE);

					// Stop shimmer
					viewHolder.shimmerLayout.stopShimmer();
					viewHolder.shimmerLayout.setVisibility(View.GONE);
					return false;
				}
			});
			requestBuilder.into(viewHolder.image);

			viewHolder.dealType.setText(deal.dealName);

			// A saturation of 0 renders the image in greyscale and an alpha of 128 about half
			// opaque. The else branch resets both because holders are recycled and may keep the
			// filter from an earlier expired deal.
			if (AppUtils.isExpired(deal.endDate)) {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);

				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				viewHolder.image.setColorFilter(filter);
				viewHolder.image.setImageAlpha(128);
			} else {
				viewHolder.image.clearColorFilter();
				viewHolder.image.setImageAlpha(255);
			}

			String expiryDate = "Expires: " + AppUtils.formatDate(deal.endDate);
			viewHolder.expiresOn.setText(expiryDate);
		}

		@Override
		public int getItemCount() {
			// Returns 0 for a null list.
			return deals == null ? 0 : deals.size();
		}

		/**
		 * A single listener serves both the row container and the delete icon, and onClick
		 * dispatches on the view id.
		 */
		public class BookmarkViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener {

			LinearLayout container;
			ShimmerFrameLayout shimmerLayout;
			ImageView image;
			ImageView dummyImage;
			ImageView deleteButton;
			TextView title;
			TextView dealType;
			TextView expiresOn;

			public BookmarkViewHolder(View view) {
				super(view);

				container = view.findViewById(R.id.ll_root);
				shimmerLayout = view.findViewById(R.id.shimmerLayout);
				image = view.findViewById(R.id.imageView);
				dummyImage = view.findViewById(R.id.imageView_dummy);
				deleteButton = view.findViewById(R.id.imageView_delete);
				title = view.findViewById(R.id.textView);
				dealType = view.findViewById(R.id.textView_deal_type);
				expiresOn = view.findViewById(R.id.textView_expires_on);

				container.setOnClickListener(this);
				deleteButton.setOnClickListener(this);
			}

			@Override
			public void onClick(final View v) {
				// The adapter position can be NO_POSITION (-1) during a layout change, and the
				// tap is then ignored.
				int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) return;

				Deal deal = deals.get(position);

				Gson gson = new Gson();
				// The deal is serialized back to JSON so toggleBookmark receives the stored form
				// together with the id.
				String json = gson.toJson(deal);

				switch (v.getId()) {

					case R.id.imageView_delete:
						AppUtils.toggleBookmark(context, deal.id, json);
						// Rereads the stored bookmarks so the list reflects whatever
						// toggleBookmark saved.
						loadBookmarks();
						break;

					case R.id.ll_root:
						// Expired deals show a toast and do not navigate.
						if (AppUtils.isExpired(deal.endDate)) {
							Toast.makeText(context, "This deal has expired", Toast.LENGTH_SHORT).show();
						} else {
							// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
							// DealsViewPagerActivity forward instead of stacking a new one, and
							// the extras tell it which campaign to show and that it came from
							// bookmarks.
							startActivity(
									new Intent(context, DealsViewPagerActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
											.putExtra("isFromBookmarks", true)
											.putExtra("campaign_id", deal.id)
							);
						}
						break;
				}
			}
		}
	}

	/**
	 * Declares no methods; onAttach only requires that the host implement it.
	 */
	public interface Listener {
	}
}
