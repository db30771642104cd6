/*
 * Feeds a ListView with report rows built from a list of Annex entries. getCount and getView check
 * the nodate flag first; when it is set, a single placeholder row stands in for the whole list.
 * Otherwise each row is inflated fresh, using a fuller layout for a selected annex, and tapping
 * its details text opens ReportDetailsActivity with the annex id. setData swaps in both flags and
 * the ProDetails rows shown beneath selected abnormal annexes.
 */
package com.meldarel.pps.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarel.pps.R;
import com.meldarel.pps.activity.ReportDetailsActivity;
import com.meldarel.pps.entity.Annex;
import com.meldarel.pps.entity.ProDetails;

import java.util.ArrayList;
import java.util.List;

public class MyReport_ItemAdapter extends BaseAdapter {
	/**
	 * Annex rows the list shows; only the four-argument constructor sets this list.
	 */
	List<Annex> list=new ArrayList<Annex>();
	/**
	 * Detail rows appended under every selected annex whose isNormal is "0"; the same list is
	 * reused for each such annex.
	 */
	List<ProDetails>  yc_list=new ArrayList<ProDetails>();
	private Context context;
	/**
	 * When true, the row at the last position hides its line_iv.
	 */
	boolean has_nonext;
	/**
	 * When true, getCount and getView show only the placeholder row and ignore list.
	 */
	boolean nodate;
	public MyReport_ItemAdapter(Context con){
		context=con;
	}
	public MyReport_ItemAdapter(Context con,List<Annex> l,boolean hnn,boolean nd){
		context=con;
		list=l;
		has_nonext=hnn;
		nodate=nd;
	}
	/**
	 * Replaces yc_list and both flags but leaves list unchanged; the ListView redraws only after
	 * notifyDataSetChanged is called.
	 */
	public void setData(List l,boolean hnn,boolean nd){
		yc_list=l;
		has_nonext=hnn;
		nodate=nd;
	}
	@Override
	public int getCount() {
		// One row for the placeholder, so the list is never empty in that mode.
		return nodate?1:list.size();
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
		View  convertView1 = null;
		Log.i("PPS", "getView>>>>>>>>>>>>");
		// Each call inflates a new view and ignores convertView, so detail rows appended to
		// item_layout never pile up on a recycled row.
		if(nodate){
			convertView1 = LayoutInflater.from(context).inflate(R.layout.nodate_loadview, null);
		}else{
			// 创建布局
			final Annex annex=list.get(position);
			ImageView line_iv;
			if(annex.isIs_select()){
				convertView1 = LayoutInflater.from(context).inflate(R.layout.report_list_item_select, null);
				TextView item_details=(TextView)convertView1.findViewById(R.id.item_details);
				TextView item_date_day=(TextView)convertView1.findViewById(R.id.item_date_day);
				TextView item_date=(TextView)convertView1.findViewById(R.id.item_date);
				TextView item_title=(TextView)convertView1.findViewById(R.id.item_title);
				TextView item_where=(TextView)convertView1.findViewById(R.id.item_where);
				line_iv=(ImageView)convertView1.findViewById(R.id.line_iv);
				LinearLayout layout=(LinearLayout)convertView1.findViewById(R.id.item_layout);
				item_details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent  intent=new Intent(context,ReportDetailsActivity.class);
						intent.putExtra("an_id", annex.getAnnex_id());
						context.startActivity(intent);
					}
				});
				// create_time is split on the dot: "x—y.z" shows "x.y" in item_date and "z" in
				// item_date_day; with no dot the day text stays empty.
				String[] str=annex.getCreate_time().split("\\.");
				String d0=str[0]; String d1="";
				if(str.length>1){
					d1=str[1];
				}
				item_date.setText(d0.replace("—", ".")); 
				item_date_day.setText(d1);
				item_title.setText(annex.getTable_name());
				item_where.setText(annex.getHospital());
				
				// isNormal "0" appends one report_item_addlayout row per yc_list entry, showing
				// name, result and reference; any other value appends the single
				// report_item_addlayout0 view instead.
				if("0".equals(annex.getIsNormal())){
					for (int i = 0; i < yc_list.size(); i++) {
						View addView = LayoutInflater.from(context).inflate(R.layout.report_item_addlayout, null);
						ProDetails p=yc_list.get(i);
						TextView tv=(TextView)addView.findViewById(R.id.add_tv5);
						String c=p.getPro_name()+"\t "+p.getResult()+"  参考值："+p.getReference();
						tv.setText(c); 
						layout.addView(addView);
					}
				}else{
					View addView0 = LayoutInflater.from(context).inflate(R.layout.report_item_addlayout0, null);
					layout.addView(addView0);
				}
			}else{
				convertView1 = LayoutInflater.from(context).inflate(R.layout.report_list_item, null);
				TextView item_date_day=(TextView)convertView1.findViewById(R.id.item_date_day);
				TextView item_date=(TextView)convertView1.findViewById(R.id.item_date);
				TextView item_title=(TextView)convertView1.findViewById(R.id.item_title);
				TextView item_where=(TextView)convertView1.findViewById(R.id.item_where);
				TextView item_details=(TextView)convertView1.findViewById(R.id.item_details);
				
				line_iv=(ImageView)convertView1.findViewById(R.id.line_iv);
				item_details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent  intent=new Intent(context,ReportDetailsActivity.class);
						intent.putExtra("an_id", annex.getAnnex_id());
						context.startActivity(intent);
					}
				});
				String[] str=annex.getCreate_time().split("\\.");
				String d0=str[0]; String d1="";
				if(str.length>1){
					d1=str[1];
				}
				item_date.setText(d0.replace("—", ".")); 
				item_date_day.setText(d1);
				item_title.setText(annex.getTable_name());
				item_where.setText(annex.getHospital());
			}
			// line_iv is assigned in both branches, so it is always set here; only the last
			// position of list hides it.
			if(has_nonext){
				if(position ==list.size() -1){
					line_iv.setVisibility(View.GONE);
				}
			}

		}
		return convertView1;
	}
}
