package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import app.resources.Attrs;
import app.view.ActionModeHandle;

/**
 * Dialog that forwards content, title, feature and lifecycle calls to an AppCompatDelegate, so
 * compat theming applies to it.
 */
public class DelegatedDialog extends Dialog implements DialogDelegate
{
	private AppCompatDelegate delegate;

	public DelegatedDialog(Context context, int themeId)
	{
		// The theme id must be resolved before super runs. That is why resolveThemeId is static.
		super(context, resolveThemeId(context, themeId));

		getDelegate().q(null);
		getDelegate().d();
	}

	/**
	 * A theme id of zero means none was given. In that case the context theme's Attrs.DIALOG_THEME
	 * attribute supplies the id.
	 */
	private static int resolveThemeId(Context context, int themeId)
	{
		if (themeId == 0) 
		{
			TypedValue outValue = new TypedValue();
			
			context.getTheme().resolveAttribute(Attrs.DIALOG_THEME, outValue, true);
			
			themeId = outValue.resourceId;
		}

		return themeId;
	}

	public AppCompatDelegate getDelegate()
	{
		// Created lazily because the constructor needs it right after super returns.
		if (delegate == null) 
		{
			delegate = AppCompatDelegate.create(this, this);
		}
		
		return delegate;
	}

	@Override
	public void setContentView(int layoutResID)
	{
		getDelegate().y(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().A(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().c(view, params);
	}


	@Override
	public void onAttach(ActionModeHandle modeHandle)
	{
	}

	@Override
	public ActionModeHandle startAction(ActionModeHandle.Callback callback)
	{
		return null;
	}

	@Override
	public void onDetach(ActionModeHandle modeHandle)
	{
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// The title is set on both the platform dialog and the delegate, so both title paths show
		// the same text.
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
		getDelegate().n();
	}

	public boolean requestFeature(int featureId)
	{
		return getDelegate().x(featureId);
	}

	@Override
	public <T extends View> T findViewById(int id)
	{
		return getDelegate().h(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The delegate is called before and after the platform onCreate. Keep this order.
		getDelegate().m();
		super.onCreate(savedInstanceState);
		getDelegate().q(savedInstanceState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().w();
	}


}
