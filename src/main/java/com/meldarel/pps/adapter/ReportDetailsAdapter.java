/*
 * Binds ProDetails result rows to a ListView using the report_details_item layout. getView reuses
 * recycled views through a ViewHolder stored as the view's tag, so each row looks up its child
 * views only once. Each row shows name, result, unit and reference, and its status and sequence
 * decide which label and arrow appear.
 */
package com.meldarel.pps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.pps.R;
import com.meldarel.pps.entity.ProDetails;

import java.util.ArrayList;
import java.util.List;

public class ReportDetailsAdapter extends BaseAdapter {
	List<ProDetails> list=new ArrayList<ProDetails>();
	private Context context;
	public ReportDetailsAdapter(Context con){
		context=con;
	}
	public ReportDetailsAdapter(Context con,List<ProDetails> l){
		context=con;
		list=l;
	}
	/**
	 * Replaces the backing list; the ListView shows the new rows only after notifyDataSetChanged.
	 */
	public void setData(List l){
		list=l;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position<list.size()?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// 创建布局
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.report_details_item, null);
			holder.item_tv = (TextView) convertView.findViewById(R.id.item_tv);
			holder.item_tv0 = (TextView) convertView.findViewById(R.id.item_tv0);
			holder.item_tv1 = (TextView) convertView.findViewById(R.id.item_tv1);
			holder.item_tv2 = (TextView) convertView.findViewById(R.id.item_tv2);
			holder.item_tv3 = (TextView) convertView.findViewById(R.id.item_tv3);
			holder.item_unit = (TextView) convertView.findViewById(R.id.item_unit);
			holder.arrows_img = (ImageView) convertView.findViewById(R.id.arrows_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProDetails mProDetails=list.get(position);
		// Status "0" shows item_tv and the arrow and hides item_tv0; any other status does the
		// reverse and hides the arrow. Both branches set every visibility, because a recycled row
		// may still carry the other state.
		if("0".equals(mProDetails.getStatus())){  
			holder.item_tv.setVisibility(View.VISIBLE); 
			holder.item_tv0.setVisibility(View.GONE);  
			holder.arrows_img.setVisibility(View.VISIBLE);
			// Sequence "0" picks the down arrow; any other value picks the up arrow.
			if("0".equals(mProDetails.getSequence())){ 
				holder.arrows_img.setBackgroundResource(R.drawable.arrows_down);
			}else{
				holder.arrows_img.setBackgroundResource(R.drawable.arrows_up);
			}
		}else{
			holder.item_tv.setVisibility(View.GONE); 
			holder.item_tv0.setVisibility(View.VISIBLE); 
			holder.arrows_img.setVisibility(View.GONE);
		}
		holder.item_tv1.setText(mProDetails.getPro_name());
		holder.item_tv2.setText(mProDetails.getResult());
		holder.item_unit.setText(mProDetails.getUnit()); 
		holder.item_tv3.setText("正常值： "+mProDetails.getReference());  
		return convertView;
		} 
		  
	/**
	 * Holds one row's child views so rebinding skips findViewById.
	 */
	private static class ViewHolder{
		TextView item_tv,item_tv0;
		TextView item_tv1;
		TextView item_tv2;
		TextView item_tv3;  
		TextView item_unit; 
		ImageView arrows_img ;
	} 
}
