/*
 * Base presenter that holds a view and a model item for subclasses and leaves event handling
 * abstract.
 */
package com.quadeno.mms.ui;

import model.ModelItem;
import model.Presenter;

import app.util.ResultCallback;

public abstract class BasePresenter implements Presenter {

	protected BaseView view;
	protected ModelItem model;
	
	public abstract void handleEvent(ResultCallback callback);
}
