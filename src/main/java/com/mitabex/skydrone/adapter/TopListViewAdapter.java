/*
 * Builds the views for a strip of top-bar icons from a list of item keys, mapping each key through
 * resMap to an image resource. Position 1 always gets an inflated record layout with an icon and a
 * timer text, while every other position gets a plain 40dp square ImageView. The setters only
 * store state flags, the power level and the timer text, and getView reads them to swap each icon
 * between its plain and yellow form. A change therefore shows only when the list next calls
 * getView.
 */
package com.mitabex.skydrone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.skydrone.R;
import com.mitabex.skydrone.utils.AppUtils;

import java.util.List;
import java.util.Map;

/**
 * 顶部数据列表适配器
 */

public class TopListViewAdapter extends BaseAdapter {

    /**
     * Log tag, used here only when the recording state is set.
     */
    private String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private List<String> itemList;
	private Map<String, Integer> resMap;

    /**
     * These four flags each pick between the plain and the yellow icon for one group of resource
     * ids in getView.
     */
    private boolean isRecordVideo = false;          // 录像状态
    private boolean isFixHeight = false;            // 是否定高
    private boolean isGravityMode = false;           // 重力模式状态
    private boolean isTrackMode = false;            // 轨迹飞行状态
    /**
     * Only the values 4, 9 and 14 map to a power icon in getView.
     */
    private int currPower = 4; // 默认对应 icon_power_30
    /**
     * Shown only at position 1 while recording; getView resets it to empty whenever it draws that
     * position while not recording.
     */
    private String timer = "";

    public void setTimer(String timer) {
        this.timer = timer;
    }

    public int getCurrPower() {
        return currPower;
    }

    /**
     * Stores the level only; the icon changes on the next getView.
     */
    public void setCurrPower(int currPower) {
        this.currPower = currPower;
    }

    public boolean isGravityMode() {
        return isGravityMode;
    }

    public void setGravityMode(boolean gravityMode) {
        isGravityMode = gravityMode;
    }

    /**
     * The id a key maps to decides which state group an item joins, not the final image drawn.
     */
    public void setResMap(Map<String, Integer> resMap) {
        this.resMap = resMap;
    }

    public void setRecordVideo(boolean recordVideo) {

        Log.e(TAG, "setRecordVideo;" + recordVideo);
        isRecordVideo = recordVideo;
    }

    public boolean isTrackMode() {
        return isTrackMode;
    }

    public void setTrackMode(boolean trackMode) {
        isTrackMode = trackMode;
    }

    public void setFixHeight(boolean fixHeight) {

        isFixHeight = fixHeight;
    }

    /**
     * Swaps the backing list without refreshing any views.
     */
    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
    }

    public TopListViewAdapter(Context mContext, List<String> itemList, Map<String, Integer> resMap) {
        this.mContext = mContext;
        this.itemList = itemList;
        this.resMap = resMap;
    }

	@Override
	public int getCount() {
		// A null list makes the adapter empty rather than throwing.
		return itemList == null ? 0 : itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions or a null list give null, which getView treats as an empty key
		// and so sets no image.
		if (position >= 0 && itemList != null && position < itemList.size()) {
			return itemList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // 第二项为录像按钮，带录像计时文本
        if (position == 1) {
            // Position 1 bypasses resMap and itemList, so its key is never looked up.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_bar_record, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.iv_top_bar_item);
                viewHolder.textView = convertView.findViewById(R.id.device_video_time_tv);
                convertView.setTag(viewHolder);
            } else {
                // Relies on the tag set when the record layout was inflated.
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (isRecordVideo) {
                if (viewHolder != null) {
                    viewHolder.imageView.setImageResource(R.mipmap.icon_record_video_yellow);
                    viewHolder.textView.setText(timer);
                }

            } else {
                if (viewHolder != null) {
                    viewHolder.imageView.setImageResource(R.drawable.drawable_video);
                    // Clearing the stored field means a stale time is not shown again; the caller
                    // must call setTimer again after recording restarts.
                    timer = "";
                    viewHolder.textView.setText(timer);
                }

            }
            return convertView;
        } else {
            if (convertView == null) {
                // Views for other positions are built in code, so they carry no ViewHolder tag.
                convertView = new ImageView(mContext);
                convertView.setLayoutParams(new ViewGroup.LayoutParams(AppUtils.dip2px(mContext, 40), AppUtils.dip2px(mContext, 40)));
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // If the key is empty or missing from resMap, nothing is set and a recycled view keeps
            // its old image.
            String item = (String) getItem(position);
            if (!TextUtils.isEmpty(item) && null != resMap) {
                Integer resId = resMap.get(item);
                if (null != resId) {
                    // Any of the four video ids selects this branch, so the map may hold either
                    // state's id and isRecordVideo still decides which image is drawn.
                    if (resId == R.drawable.drawable_video || resId == R.drawable.drawable_video_yellow || resId == R.mipmap.icon_record_video || resId == R.mipmap.icon_record_video_yellow) {
                        if (isRecordVideo) {
                            ((ImageView) convertView).setImageResource(R.mipmap.icon_record_video_yellow);
                        } else {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_video);
                        }
                    } else if (resId == R.drawable.drawable_fixed_height || resId == R.drawable.drawable_fixed_height_yellow) {
                        if (isFixHeight) {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_fixed_height_yellow);
                        } else {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_fixed_height);
                        }

                    } else if (resId == R.drawable.drawable_gravity_yellow || resId == R.drawable.drawable_gravity_icon) {

                        if (isGravityMode) {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_gravity_yellow);

                        } else {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_gravity_icon);
                        }

                    } else if (resId == R.drawable.drawable_track_icon || resId == R.drawable.drawable_track_yellow) {
                        if (isTrackMode) {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_track_yellow);
                        } else {
                            ((ImageView) convertView).setImageResource(R.drawable.drawable_track_icon);
                        }

                    } else if (resId == R.mipmap.icon_power_30 || resId == R.mipmap.icon_power_60 || resId == R.mipmap.icon_power_100) {
                        // For example, 9 draws icon_power_60. Any other value, such as 5, sets no
                        // image and leaves the previous one in place.
                        if (getCurrPower() == 4) {
                            ((ImageView) convertView).setImageResource(R.mipmap.icon_power_30);
                        } else if (getCurrPower() == 9) {
                            ((ImageView) convertView).setImageResource(R.mipmap.icon_power_60);
                        } else if (getCurrPower() == 14) {
                            ((ImageView) convertView).setImageResource(R.mipmap.icon_power_100);
                        }

                    } else {
                        ((ImageView) convertView).setImageResource(resId);
                    }
                }
            }
            return convertView;
        }

	}


    /**
     * Caches the icon and timer views of the record layout, stored as the row view's tag to skip
     * repeated lookups.
     */
    public static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
    }
}
