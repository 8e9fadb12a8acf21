/*
 * Lists a magazine section's owner and contributors under heading rows, lets the owner remove a
 * contributor, and offers a name search once the list is long enough. ContributorAdapter builds a
 * flat row list from the section and filters it by display name. Removal goes through two
 * snackbars: a confirm step removes the row locally and parks it in pendingCommentary, and an undo
 * step can restore it by reloading from the section. The server removal is sent from
 * saveContributorChanges only when the undo snackbar is dismissed or the fragment pauses, and a
 * failure reloads the list. onCreate must run before onCreateView, because the adapter reads
 * section.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import util.StringFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.FollowButton;
import flipboard.gui.ToastUtils;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLinkOpener;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.Flap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ads.ImageManager;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import app.res.AppStrings;
import app.res.Colors;
import app.res.Dimens;
import app.res.Drawables;
import app.res.Ids;
import app.res.Layouts;
import app.res.Menus;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import app.ads2.MagazineActions;

public class ContributorsFragment extends ScreenFragment {
	
	/**
	 * Resolved in onCreate from the "extra_section_id" argument. The adapter reads it, and so do
	 * the removal and undo paths.
	 */
	Section section;
	ContributorAdapter adapter;
	private FLToolbar toolbar;
	private ListView listView;
	/**
	 * Gates long-press removal and the add menu item. It is computed once in onCreate.
	 */
	boolean isOwner;
	/**
	 * Contributor removed from the adapter but not yet sent to the server. Null means nothing is
	 * pending. Undo and saveContributorChanges both clear it.
	 */
	Commentary pendingCommentary;
	
	/**
	 * The id is stored under the argument key that onCreate reads back to find the section.
	 */
	public static ContributorsFragment newInstance(String sectionIdentifier) {
		ContributorsFragment fragment = new ContributorsFragment();
		Bundle b = new Bundle();
		b.putString("extra_section_id", sectionIdentifier);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen commits any removal still waiting behind the undo snackbar.
		saveContributorChanges();
	}
	
	/**
	 * fullList holds every row, including the header rows and the synthetic owner row. visibleList
	 * is what the ListView shows: either all of fullList or a filtered subset. Both lists are
	 * final and are only refilled in place.
	 */
	class ContributorAdapter extends BaseAdapter implements Filterable {
		final List<Commentary> fullList = new ArrayList<Commentary>();
		final List<Commentary> visibleList = new ArrayList<Commentary>();
		
		@Override
		public int getCount() {
			return visibleList.size();
		}
		
		@Override
		public Commentary getItem(int position) {
			return visibleList.get(position);
		}
		
		@Override
		public Filter getFilter() {
			return new Filter() {
				// Matching is a case-insensitive substring test on authorDisplayName, applied to
				// header and owner rows too. For example, the query "An" becomes "an" and keeps
				// "Dana". An empty query returns fullList unfiltered.
				private List<Commentary> filterCommentaries(CharSequence constraint) {
					if (constraint.length() == 0) {
						return fullList;
					}
					String query = constraint.toString().toLowerCase();
					List<Commentary> filteredCommentaries = new ArrayList<Commentary>();
					for (Commentary commentary : fullList) {
						if (commentary.authorDisplayName.toLowerCase().contains(query)) {
							filteredCommentaries.add(commentary);
						}
					}
					return filteredCommentaries;
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// android.widget.Filter runs this step on a worker thread and publishResults
					// on the UI thread. That is why the visible list is swapped only in
					// publishResults.
					List<Commentary> result = filterCommentaries(constraint);
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = result.size();
					return results;
				}
				
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The list is cleared and refilled rather than replaced, because visibleList
					// is final and getCount and getItem read it directly.
					visibleList.clear();
					visibleList.addAll((List<Commentary>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift after filtering or a removal.
			return position;
		}

		/**
		 * Removing from both lists keeps the row gone when the filter is later cleared. Callers
		 * must call notifyDataSetChanged themselves.
		 */
		public void removeCommentary(Commentary c) {
			visibleList.remove(c);
			fullList.remove(c);
		}

		@Override
		public int getViewTypeCount() {
			// Type 1 is a header row and type 0 is every other row, the owner included. getView
			// uses the type so a recycled convertView always carries the matching holder.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Commentary c = getItem(position);
			return "header".equals(c.type) ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			Commentary c = getItem(position);
			// Header rows cannot be clicked or long-pressed.
			return !("header".equals(c.type));
		}
		
		/**
		 * Rebuilds the rows as: owner heading, owner row, contributors heading, then the
		 * contributors. With 3 contributors that gives 6 rows and the plural heading formatted
		 * with 3. With 1 contributor it gives the single heading. With null contributors the
		 * plural heading is formatted with 0 and there are 3 rows. Any active filter is dropped,
		 * because visibleList is refilled from fullList.
		 */
		public void loadFromSection(Section section) {
			List<Commentary> contributors;
			contributors = section.getContributors();
			visibleList.clear();
			fullList.clear();

			Commentary c = new Commentary();
			c.type = "header";
			c.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(AppStrings.contributors_owner_heading);
			fullList.add(c);

			Commentary ownerComment = new Commentary();
			ownerComment.type = "owner";
			ownerComment.authorDisplayName = section.getDisplayName();
			// The owner row's avatar and username come from the cover item's primary item. Without
			// a cover item they stay unset.
			FeedItem coverItem = section.getCoverItem();
			if (coverItem != null) {
				ownerComment.authorImage = coverItem.getPrimaryItem().getAuthorImage();
				ownerComment.authorUsername = coverItem.getPrimaryItem().getAuthorUsername();
			}
			fullList.add(ownerComment);

			int count = contributors != null ? contributors.size() : 0;
			c = new Commentary();
			c.type = "header";
			if (count == 1) {
				c.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(AppStrings.contributors_contributor_heading_single);
			} else {
				c.authorDisplayName = StringFormatter.format(FlipboardManager.getInstance().getAppContext()
						.getString(AppStrings.contributors_contributor_heading_multiple), count);
			}
			fullList.add(c);
			if (contributors != null) {
				fullList.addAll(contributors);
			}
			visibleList.addAll(fullList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContributorViewHolder holder;
			final Commentary c = getItem(position);
			// A non-zero view type means a header row.
			if (getItemViewType(position) != 0) {
				HeaderViewHolder headerHolder;
				if (convertView == null) {
					convertView = View.inflate(parent.getContext(), Layouts.cell_profile_header, null);
					headerHolder = new HeaderViewHolder(convertView);
					convertView.setTag(headerHolder);
				} else {
					headerHolder = (HeaderViewHolder) convertView.getTag();
				}
				headerHolder.titleView.setText(c.authorDisplayName);
			} else {
				if (convertView == null) {
					convertView = View.inflate(parent.getContext(), Layouts.cell_contributor, null);
					holder = new ContributorViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ContributorViewHolder) convertView.getTag();
				}
				holder.bind(c);
			}
			return convertView;
		}
		
		/**
		 * Holder for owner and contributor rows. It keeps the bound Commentary because recycled
		 * views are rebound to different rows, and the click handlers must act on the current one.
		 */
		class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
			FLTextView2 nameView;
			FLTextView2 usernameView;
			FLMediaView avatarView;
			FollowButton followButton;
			private Commentary commentary;
			
			ContributorViewHolder(View v) {
				nameView = (FLTextView2) v.findViewById(Ids.cell_contributor_name);
				usernameView = (FLTextView2) v.findViewById(Ids.cell_contributor_username);
				avatarView = (FLMediaView) v.findViewById(Ids.cell_contributor_avatar);
				followButton = (FollowButton) v.findViewById(Ids.cell_contributor_follow);
				v.setBackgroundResource(Drawables.list_item_background);
				v.setOnClickListener(this);
				v.setOnLongClickListener(this);
				ViewGroup.LayoutParams params;
				// The avatar is sized once, when the holder is created, from the dimension
				// resource.
				int size = FlipboardManager.getInstance().getResources().getDimensionPixelSize(Dimens.contributor_avatar_size);
				params = avatarView.getLayoutParams();
				params.width = size;
				params.height = size;
				avatarView.setVisibility(View.VISIBLE);
				followButton.setInverted(false);
				followButton.setFrom("magazine_contributors");
			}
			
			void bind(Commentary c) {
				commentary = c;
				nameView.setText(c.authorDisplayName);
				usernameView.setText(c.authorUsername);
				avatarView.clear();
				ImageManager.createRequestBuilder(getContext()).placeholderRes(Drawables.avatar_placeholder).setImage(c.authorImage).intoMediaView(avatarView);
				// The follow button is shown only for a logged-in user and a row with at least one
				// section link, and it follows the first link. The owner row built in
				// loadFromSection has no sectionLinks, so it never shows the button.
				if (!FlipboardManager.getInstance().getUser().isLoggedIn() || c.sectionLinks == null || c.sectionLinks.isEmpty()) {
					followButton.setVisibility(View.GONE);
				} else {
					FeedSectionLink link = c.sectionLinks.get(0);
					followButton.setSection(FlipboardManager.getInstance().getUser().getSectionByLink(link));
					followButton.setFeedId(section.getRemoteId());
					followButton.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onClick(View v) {
				openContributorSection(commentary);
			}

			@Override
			public boolean onLongClick(View v) {
				// Only the owner may remove, and never the owner row itself. Returning true
				// consumes the long press, so no click follows it.
				if (!isOwner) {
					return false;
				}
				if (!("owner".equals(commentary.type))) {
					confirmRemoveContributor(commentary);
					return true;
				} else {
					return false;
				}
			}
		}
		
		class HeaderViewHolder {
			FLTextView2 titleView; 
			
			HeaderViewHolder(View v) {
				titleView = (FLTextView2) v.findViewById(Ids.cell_profile_header_title);
			}
		}
	}

	/**
	 * Owner rows open the section's profile link, and other rows open their first section link.
	 * Without a link or a Context the method returns and nothing opens.
	 */
	void openContributorSection(Commentary commentary) {
		FeedSectionLink link = null;
		if (commentary != null) {
			if (commentary.type.equals("owner")) {
				link = section.getMeta().getProfileSectionLink();
				if (link == null) {
					return;
				}
			} else {
				if (commentary.sectionLinks == null || commentary.sectionLinks.isEmpty()) {
					return;
				}

				link = commentary.sectionLinks.get(0);
			}

			Context c = getContext();
			if (c != null && link != null) {
				SectionLinkOpener.create(link).open(c, "contributor_list");
			}
		}
	}

	/**
	 * The undo snackbar stays until it is acted on or replaced. Undo reloads from the section,
	 * which still contains the contributor because the removal has not been sent yet. Dismissal
	 * triggers the save, which does nothing once undo has cleared pendingCommentary.
	 */
	void showUndoRemovedSnackbar() {
		SnackbarManager.show(Snackbar
				.with(getActivity())
				.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
				.colorResource(Colors.snackbar_background)
				.text(AppStrings.contributors_snackbar_removed_text)
				.textColorResource(Colors.snackbar_text)
				.textTypeface(FlipboardManager.getInstance().getTypeface())
				.actionLabel(AppStrings.contributors_snackbar_undo)
				.actionColorResource(Colors.snackbar_undo_action)
				.actionLabelTypeface(FlipboardManager.getInstance().getTypeface())
				.actionListener(new ActionClickListener() {
					@Override
					public void onActionClicked(Snackbar snackbar) {
						// pendingCommentary may already have been committed by onPause, and then
						// there is nothing to restore.
						if (pendingCommentary == null) {
							return;
						}
						pendingCommentary = null;
						adapter.loadFromSection(section);
						adapter.notifyDataSetChanged();
					}
				})
				.eventListener(new EventListener() {
					@Override
					public void onShow(Snackbar snackbar) {

					}

					@Override
					public void onShowByReplace(Snackbar snackbar) {

					}

					@Override
					public void onShown(Snackbar snackbar) {

					}

					@Override
					public void onDismiss(Snackbar snackbar) {

					}

					@Override
					public void onDismissed(Snackbar snackbar) {
						saveContributorChanges();
					}

					@Override
					public void onDismissByReplace(Snackbar snackbar) {

					}
				})
				.attachToAbsListView(listView)
				.swipeToDismiss(false));
	}

	/**
	 * First step of removal. Nothing changes unless the action is tapped. Tapping it removes the
	 * row locally, marks it pending and shows the undo snackbar.
	 */
	void confirmRemoveContributor(final Commentary commentary) {
		SnackbarManager.show(Snackbar
				.with(getActivity())
				.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
				.colorResource(Colors.snackbar_background)
				.text(AppStrings.contributors_snackbar_remove_text)
				.textColorResource(Colors.snackbar_text)
				.textTypeface(FlipboardManager.getInstance().getTypeface())
				.actionLabel(AppStrings.contributors_snackbar_remove)
				.actionColorResource(Colors.snackbar_remove_action)
				.actionLabelTypeface(FlipboardManager.getInstance().getTypeface())
				.actionListener(new ActionClickListener() {
					@Override
					public void onActionClicked(Snackbar snackbar) {
						pendingCommentary = commentary;
						adapter.removeCommentary(commentary);
						adapter.notifyDataSetChanged();
						showUndoRemovedSnackbar();
					}
				})
				.attachToAbsListView(listView)
				.swipeToDismiss(false));
	}

	/**
	 * The field is cleared before the call, so a second trigger (pause and dismissal both firing)
	 * cannot send the same removal twice. Success needs no handling, because the list already
	 * lacks the row.
	 */
	void saveContributorChanges() {
		if (pendingCommentary != null) {
			final Commentary commentary = pendingCommentary;
			pendingCommentary = null;
			// The server call only removes; on failure the list is rebuilt from the section and
			// redrawn on the main thread, because the callback may run off it.
			section.removeContributor(section.getRemoteId(), commentary, new Flap.TypedResultObserver<Map<String, Object>>() {
				@Override
				public void notifySuccess(Map<String, Object> result) {
				}

				@Override
				public void notifyFailure(String e) {
					// The error toast is shown only while the activity is still running.
					FlipboardActivity a = getActivityOrNull();
					if (a != null && a.isRunning()) {
						ToastUtils.showError(a, a.getString(AppStrings.contributors_snackbar_save_error_text));
					}
					FlipboardManager.getInstance().postOnMain(new Runnable() {
						@Override
						public void run() {
							adapter.loadFromSection(section);
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	// Lifecycle methods.

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The toolbar is set here because onCreateView has already inflated it by this point.
		super.onActivityCreated(savedInstanceState);
		FlipboardActivity activity = getActivityOrNull();
		if (activity != null) {
			activity.setToolbar(toolbar);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		String sectionId = args.getString("extra_section_id");
		section = FlipboardManager.getInstance().getUser().getSectionById(sectionId);
		// Ownership is decided once per fragment instance. It drives the add menu item and
		// long-press removal.
		isOwner = section.isOwnedBy(FlipboardManager.getInstance().getUser());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The search item is kept only when the adapter shows at least 10 rows. The count includes
		// the 2 headers and the owner row, so 7 contributors give exactly 10 and show search. The
		// count is that of visibleList at this moment.
		toolbar.inflateMenu(Menus.section_contributors);
		if (!isOwner)  {
			menu.removeItem(Ids.menu_section_add);
		}
		if(adapter.getCount() < 10) {
			menu.removeItem(Ids.menu_section_search);
		} else {
			final MenuItem menuItem = menu.findItem(Ids.menu_section_search);
			final SearchView sv = (SearchView) androidx.core.view.MenuItemCompat.getActionView(menuItem);
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Every keystroke refilters, and an empty string restores the full list.
					adapter.getFilter().filter(newText);
					return true;
				}
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			});
			sv.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus collapses the search view and empties its query text.
					if (!hasFocus) {
						androidx.core.view.MenuItemCompat.collapseActionView(menuItem);
						sv.setQuery("", false);
					}
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(Layouts.contributors_fragment, container, false);
		toolbar = (FLToolbar) v.findViewById(Ids.toolbar);
		listView = (ListView) v.findViewById(Ids.list);
		toolbar.setTitle(AppStrings.contributors_title);
		// The adapter is built here, which relies on onCreate having already set section.
		adapter = new ContributorAdapter();
		adapter.loadFromSection(section);
		listView.setAdapter(adapter);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FlipboardActivity a = getActivityOrNull();
		// Only the add item is handled here. Every selection is still passed on to super.
		if (a != null && item.getItemId() == Ids.menu_section_add) {
			MagazineActions.addContributors(a, section, null, "magazine_contributors");
		}
		return super.onOptionsItemSelected(item);
	}
}
