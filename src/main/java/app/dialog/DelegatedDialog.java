/*
 * A Dialog that routes its content view, title, menu and view lookup through an AppCompatDelegate,
 * so AppCompat widgets, window features and day/night theming work inside it. The delegate is
 * created on first use and also receives the dialog's create and stop lifecycle calls. The
 * action-mode callbacks that DialogDelegate requires are left empty.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.resources.Attrs;
import android.support.v7.view.ActionMode;

public class DelegatedDialog extends Dialog implements DialogDelegate
{
	private AppCompatDelegate delegate;

	public DelegatedDialog(Context context, int themeId)
	{
		// A theme id of 0 is replaced by the theme named in the current theme's dialog-theme
		// attribute.
		super(context, resolveThemeId(context, themeId));

		// Sets up the delegate during construction, so content that callers set before the dialog
		// is shown already goes through AppCompat.
		getDelegate().onCreate(null);
		getDelegate().applyDayNight();
	}

	private static int resolveThemeId(Context context, int themeId)
	{
		if (themeId == 0) 
		{
			TypedValue outValue = new TypedValue();
			
			// With resolveRefs set to true, resourceId holds the final style id; if the attribute
			// is not found it stays 0.
			context.getTheme().resolveAttribute(Attrs.DIALOG_THEME, outValue, true);
			
			themeId = outValue.resourceId;
		}

		return themeId;
	}

	public AppCompatDelegate getDelegate()
	{
		// Created lazily, so every caller, including the constructor, gets the same instance.
		if (delegate == null) 
		{
			delegate = AppCompatDelegate.create(this, this);
		}
		
		return delegate;
	}

	@Override
	public void setContentView(int layoutResID)
	{
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}


	@Override
	public void onSupportActionModeStarted(ActionMode modeHandle)
	{
	}

	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback)
	{
		// Returning null lets AppCompat start its own action mode.
		return null;
	}

	@Override
	public void onSupportActionModeFinished(ActionMode modeHandle)
	{
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Sets both the framework window title and the delegate's title, so the two stay in step.
		super.setTitle(title);
		getDelegate().setTitle(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		super.setTitle(titleId);
		getDelegate().setTitle(getContext().getString(titleId));
	}

	@Override
	public void invalidateOptionsMenu()
	{
		getDelegate().invalidateOptionsMenu();
	}

	/**
	 * AppCompat requires window features to be requested before the content view is set.
	 */
	public boolean requestFeature(int featureId)
	{
		return getDelegate().requestWindowFeature(featureId);
	}

	@Override
	public <T extends View> T findViewById(int id)
	{
		return getDelegate().findViewById(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view factory must be installed before super.onCreate, so that layouts inflated
		// afterwards get AppCompat's widget substitutions.
		getDelegate().installViewFactory();
		super.onCreate(savedInstanceState);
		getDelegate().onCreate(savedInstanceState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}


}
