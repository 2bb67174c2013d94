/*
 * Feeds a list of Wi-Fi network names to a list view, one text row per name, and reuses row views
 * through a holder stored in each view's tag.
 */
package com.jalnero.thermometer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {


    private Context context;
    /**
     * The adapter reads the caller's list directly; a null list yields zero rows.
     */
    ArrayList<String> wifiList;

    public WifiListAdapter(Context context, ArrayList<String> wifiList) {
        this.wifiList = wifiList;
        this.context = context;
    }

    @Override
    public int getCount() {
        int size = 0;
        if (wifiList != null) {
            size = wifiList.size();
        }
        return size;
    }

    @Override
    public Object getItem(int i) {
        Object object = null;
        if (wifiList != null) {
            object = wifiList.get(i);
        }
        return object;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WifiViewHoler wifiViewHoler = null;
        // A row is inflated and given a holder only when no recycled view is passed in; a recycled
        // view brings its holder back from its tag, which avoids another findViewById.
        if(view==null){
            // Inflated without a parent, so the layout parameters on the item layout's root are
            // not applied.
            view = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, null);
            wifiViewHoler = new WifiViewHoler(view);
            view.setTag(wifiViewHoler);
        } else {
            wifiViewHoler = (WifiListAdapter.WifiViewHoler) view.getTag();
        }

        wifiViewHoler.wNameTV.setText(wifiList.get(i));

        return view;
    }


    /**
     * Caches the row's name TextView; a null view leaves it unset.
     */
    public class WifiViewHoler {
        TextView wNameTV;

        public WifiViewHoler(View view) {
            if(view!=null)
            wNameTV = view.findViewById(R.id.wifi_name_tv);
        }
    }
}
