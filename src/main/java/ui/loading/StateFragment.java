/*
 * Screen that shows a progress bar, an empty view and a content view, each toggled by one of three
 * presenter states. Views and presenter are bound in onViewCreated. onStart attaches the
 * observers, sets the title, registers this fragment as a subscriber and starts the presenter, and
 * onStop undoes the observing and registration. The presenter is released in onDestroyView. Retry
 * and refresh actions pass straight to the presenter, and toolbar show and hide go to the host
 * activity's ToolbarState.
 */
package ui.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import bg.ServiceLocator;
import bg.TintHelper;

import androidx.lifecycle.LifecycleOwner;

import eb.LayoutIds;
import eb.StringIds;
import eb.ViewIds;

import gg.LoadState;
import androidx.lifecycle.Observer;

import md.ContributorPresenter;

import app.account.BaseFragment;
import qf.HostActivity;

import te.Subscriber;
import te.SubscriberRegistry;

import vc.ActionListener;

import yf.ProgressTint;

import ef.ToolbarState;

public class StateFragment extends BaseFragment implements ActionListener, Subscriber
{
	private ProgressBar progressBar;
	private View emptyView;
	private View contentView;
	private ContributorPresenter presenter;

	/**
	 * Observers attach to a lifecycle owner from ServiceLocator rather than to this fragment,
	 * which is why stopObservers removes them explicitly. Each state is cast to LoadState, and its
	 * isVisible flag shows or hides the matching view.
	 */
	private void observeViewModel()
	{
		final LifecycleOwner lifecycleOwner = ServiceLocator.get().lifecycleOwner();
		presenter.progressState()
				.observe(lifecycleOwner, new Observer()
				{
					@Override
					public void onChanged(Object state)
					{
						if (((LoadState) state).isVisible())
							showProgress();
						else
							hideProgress();
					}
				});

		presenter.emptyState()
				.observe(lifecycleOwner, new Observer()
				{
					@Override
					public void onChanged(Object state)
					{
						if (((LoadState) state).isVisible())
							showEmptyView();
						else
							hideEmptyView();
					}
				});

		presenter.contentState()
				.observe(lifecycleOwner, new Observer()
				{
					@Override
					public void onChanged(Object state)
					{
						if (((LoadState) state).isVisible())
							showContentView();
						else
							hideContentView();
					}
				});
	}

	private ToolbarState getToolbarState()
	{
		// The cast requires the hosting activity to be a HostActivity.
		return ((HostActivity) getActivity()).getToolbarState();
	}

	private void bindViews(View rootView)
	{
		progressBar = (ProgressBar) rootView.findViewById(ViewIds.progress_bar);
		ProgressTint.tint(getContext(), progressBar.getIndeterminateDrawable());
		emptyView = rootView.findViewById(ViewIds.empty_view);
		contentView = rootView.findViewById(ViewIds.content_view);
		ImageView contentIcon = rootView.findViewById(ViewIds.content_icon);
		TintHelper.tint(getContext(), contentIcon.getDrawable(), android.R.attr.textColorPrimary);

		// The presenter is created with this fragment while the views are bound, so it exists
		// before onStart uses it.
		presenter = ServiceLocator.get().contributorPresenter(this);
	}

	public static StateFragment newInstance()
	{
		return new StateFragment();
	}

	private void stopObservers()
	{
		presenter.progressState().removeObservers();
		presenter.emptyState().removeObservers();
		presenter.contentState().removeObservers();
	}

	@Override
	public void onStop()
	{
		// Observers and the subscriber registration come off before super.onStop, mirroring the
		// order used in onStart.
		stopObservers();
		SubscriberRegistry.of(ServiceLocator.application()).unregister(this);
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		observeViewModel();
		setToolbarTitle(getString(StringIds.state_title));
		SubscriberRegistry.of(ServiceLocator.application()).register(this);
		// The presenter starts only after the observers are attached, so the states it sets reach
		// the views.
		presenter.start();
	}

	@Override
	public boolean hasToolbar()
	{
		return true;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState)
	{
		// Views and presenter are bound before super.onViewCreated runs.
		bindViews(rootView);
		super.onViewCreated(rootView, savedInstanceState);
	}

	@Override
	public void onShowToolbar()
	{
		getToolbarState().show();
	}

	@Override
	public void onRetry()
	{
		presenter.retry();
	}

	public void hideContentView()
	{
		contentView.setVisibility(View.GONE);
	}

	public void hideProgress()
	{
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onHideToolbar()
	{
		getToolbarState().hide();
	}

	public void hideEmptyView()
	{
		emptyView.setVisibility(View.GONE);
	}

	public void showContentView()
	{
		contentView.setVisibility(View.VISIBLE);
	}

	public void showProgress()
	{
		progressBar.setVisibility(View.VISIBLE);
	}

	public void showEmptyView()
	{
		emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh()
	{
		presenter.refresh();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		return layoutInflater.inflate(LayoutIds.fragment_state, viewGroup, false);
	}

	@Override
	public void onDestroyView()
	{
		// The presenter is released before the base class tears down the view.
		presenter.release();
		super.onDestroyView();
	}
}
