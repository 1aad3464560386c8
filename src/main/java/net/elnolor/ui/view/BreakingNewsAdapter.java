/*
 * Supplies breaking-news items as single text rows. Each row shows an item's title with a small
 * oval drawable before it and is styled by the BREAKINGNEWS block. The constructor copies the list
 * and builds a 4 dp oval in the platform light background color. applyBlockXML may then recolor it
 * from that block. Every row shares the one ShapeDrawable, so a recolor shows on all rows.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.ui.R;
import net.elnolor.ui.story.TBlockXml;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.U;

public class BreakingNewsAdapter extends BaseAdapter {
	Context context;
	ShapeDrawable shapeDrawable;
	LayoutInflater inflater;
	List<SBreakingNews> breakingNews;
	TBlocksXml blocksXml;

	public BreakingNewsAdapter(Context context, List<SBreakingNews> breakingNews, TBlocksXml blocksXml){
		this.context = context;
		// A copy is kept so later edits to the caller's list do not change what the adapter
		// reports.
		this.breakingNews = new ArrayList<SBreakingNews>(breakingNews);
		this.blocksXml = blocksXml;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		float radius = CommonUtils.convertDpToPixel(4, context);
		OvalShape shape = new OvalShape();
		shape.resize (radius, radius);
		shapeDrawable = new ShapeDrawable (shape);
		shapeDrawable.getPaint().setColor(context.getResources().getColor(android.R.color.background_light));
		// This runs last because it needs both blocksXml and the already built shapeDrawable;
		// blocksXml must not be null here.
		applyBlockXML();
	}

	@Override
	public int getCount() {
		return breakingNews.size();
	}

	@Override
	public Object getItem(int position) {
		return breakingNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setBreakingNews(List<SBreakingNews> news) {
		this.breakingNews = new ArrayList<SBreakingNews>(news);
	}
	
	/**
	 * Only the dot color is re-read at once; row text picks up the new blocks the next time
	 * getView runs.
	 */
	public void setBlocksXml(TBlocksXml blocksXml) {
		this.blocksXml = blocksXml;
		applyBlockXML();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated without a parent and then reused through convertView on later
			// calls.
			convertView = inflater.inflate(R.layout.creeping_line_item, null);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.id_creeping_line_view_item);
		tv.setText(breakingNews.get(position).title);
		tv.setCompoundDrawables(shapeDrawable, null, null, null);
		// Styling is reapplied on every bind because a recycled row may still carry another item's
		// state; 102 and 1 are passed through unchanged.
		blocksXml.apply(tv, TBlocksXml.BLOCK.BREAKINGNEWS, 102, 1);

		return convertView;
	}

	/**
	 * This does nothing when no BREAKINGNEWS block was loaded, so the default light color stays.
	 */
	private void applyBlockXML() {
		TBlockXml block = blocksXml.getBLOCK(TBlocksXml.BLOCK.BREAKINGNEWS);
		if(block == null){
			return;
		}
		String color = block.get(1);
		// Only a value of exactly seven characters is converted; any other length keeps the
		// current dot color.
		if(color.length()==7){
			shapeDrawable.getPaint().setColor(U.ConvertToColor(color));
		}
	}

}
