/*
 * Defines the contract for highlight cards: callers set a Highlight, inflate its view, forward
 * clicks, and pass on pause and resume. onPause does nothing by default, while subclasses must
 * implement onResume.
 */
package com.drarivex.contentbase.ui.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.contentbase.engine.types.highlights.Highlight;

public abstract class HighlightViewHolderBase
{
	public Highlight mHighlight;
	public abstract void setHighlight(Highlight h);

	public abstract View getInflatedLayout(Context context, LayoutInflater layoutInflater, ViewGroup parent);

	public abstract void onClick(Context context);

	public void onPause() { }
	public abstract void onResume();
}
