/*
 * Shows up to three linked scroll wheels inside a Weex component and reports selections to JS.
 * Setting the pickerData property parses a JSON object whose "columns" value chooses a one, two or
 * three level data shape. It builds string adapters from that data and replaces the host layout's
 * children with three fresh wheels, hiding the unused ones. Each wheel's change listener reloads
 * the wheels to its right from pickerData and fires a "selectedChange" event, and two shared flags
 * stop resets caused by an earlier column from producing extra events. JS presets or moves the
 * selection with setSelectedIndexes and reads the live positions with getSelectedIndexes.
 */
package com.wellebex.jsnative.extend.component.multiPicker;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.jsnative.R;
import com.wellebex.jsnative.extend.component.multiPicker.widget.OnWheelChangedListener;
import com.wellebex.jsnative.extend.component.multiPicker.widget.WheelView;
import com.wellebex.jsnative.extend.component.multiPicker.widget.adapters.ArrayAdapter;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.ui.view.GmuLinearLayout;
import org.apache.weex.utils.WXUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The parsed data, adapters and wheels are fields rather than locals because the wheel listeners
 * read and replace them long after setProperty has returned.
 */
public class MultiPickerComponent extends WXComponent {

    protected GmuLinearLayout hostLayout;
    /**
     * Saved by initComponentHostView and used by setProperty to build wheels and adapters, so
     * pickerData must be applied after the host view exists.
     */
    protected  Context context;
    /**
     * Adapters are rebuilt whenever pickerData is set or an earlier column moves. A wheel for an
     * unused column keeps whatever adapter this field last held, which may be null.
     */
    private ArrayAdapter firstAdapter;
    ArrayAdapter secondAdapter;
    ArrayAdapter thirdAdapter;
    /**
     * Read only in the one-column shape, where data is a flat list of objects whose "key" is the
     * label.
     */
    private JSONArray singleColumnData;
    JSONArray secondColumnData;
    JSONArray thirdColumnData;
    /**
     * Root list for the two and three column shapes. The listeners index into it with the current
     * wheel positions to find each nested "values" list.
     */
    JSONArray pickerData;
    /**
     * Null until pickerData is first set, and replaced by a new instance on every later set.
     */
    WheelView firstWheel;
    WheelView secondWheel;
    WheelView thirdWheel;
    int columnCount = 1;
    // Set when a wheel is reset by a change in a preceding column, so its change event is skipped once
    Boolean suppressSecondEvent = false;
    /**
     * Cleared by the third listener together with suppressSecondEvent, ending a cascade that
     * started at wheel one or two.
     */
    Boolean suppressThirdEvent = false;
    /**
     * Read only when pickerData builds the wheels and when setSelectedIndexes moves them.
     * Scrolling never writes it, so getSelectedIndexes reads the wheels instead.
     */
    private int selectedIndexes[] = new int[]{0, 0, 0}; // 预置选中项


    public MultiPickerComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Creates the empty host layout; the wheels are added later by setProperty once pickerData
     * arrives.
     */
    @Override
    protected View initComponentHostView(@NonNull Context view) {
        context = view;
        hostLayout = new GmuLinearLayout(view);
        hostLayout.setId(ResUtil.generateId());
        return hostLayout;
    }
    /**
     * Handles only "pickerData" itself and then passes every key, including that one, on to the
     * base class. If parsing yields no object, the wheels are still rebuilt, using the column
     * count and adapters left from the previous call.
     */
    @Override
    protected boolean setProperty(String key, Object value) {
        if("pickerData".equals(key)) {

            JSONObject real = null;
            if (value instanceof String) {
                real = WXUtils.getJSONObject((String) value);
            } else if (value instanceof JSONObject) {
                real = (JSONObject)value;
            }
            if (real != null) {
                // "columns" is read as a string and parsed, so both 2 and "2" give columnCount 2.
                columnCount = Integer.parseInt(real.getString("columns"));
                if(columnCount == 1){
                    singleColumnData = real.getJSONArray("data");
                    String strArr[] = new String[singleColumnData.size()];
                    for(int i = 0; i < singleColumnData.size(); i++) {
                        JSONObject obj = singleColumnData.getJSONObject(i);
                        strArr[i] =obj.getString("key");
                    }
                    firstAdapter = new ArrayAdapter(context, strArr, selectedIndexes[0]);
                    firstAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                    firstAdapter.setTextColor(Color.parseColor("#c64a79"));
                } else if(columnCount == 2) {
                    pickerData= real.getJSONArray("data");
                    String strArr[] = new String[pickerData.size()];
                    for(int i = 0; i < pickerData.size(); i++) {
                        JSONObject obj = pickerData.getJSONObject(i);
                        strArr[i] =obj.getString("key");
                    }
                    firstAdapter = new ArrayAdapter(context, strArr, selectedIndexes[0]);
                    firstAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                    firstAdapter.setTextColor(Color.parseColor("#c64a79"));
                    // Two-column shape example: data
                    // [{"key":"A","values":["a1","a2"]},{"key":"B","values":["b1"]}] with
                    // selectedIndexes {1,0,0} shows A and B in wheel one and only b1 in wheel two.
                    secondColumnData = pickerData.getJSONObject(selectedIndexes[0]).getJSONArray("values");
                    String strArr2[] = new String[secondColumnData.size()];
                    for(int i = 0; i < secondColumnData.size(); i++) {
                        strArr2[i] =secondColumnData.getString(i);
                    }
                    secondAdapter = new ArrayAdapter(context, strArr2, selectedIndexes[1]);
                    secondAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                    secondAdapter.setTextColor(Color.parseColor("#c64a79"));
                } else if(columnCount == 3){
                    pickerData= real.getJSONArray("data");
                    String strArr[] = new String[pickerData.size()];
                    for(int i = 0; i < pickerData.size(); i++) {
                        JSONObject obj = pickerData.getJSONObject(i);
                        strArr[i] =obj.getString("key");
                    }
                    firstAdapter = new ArrayAdapter(context, strArr, selectedIndexes[0]);
                    firstAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                    firstAdapter.setTextColor(Color.parseColor("#c64a79"));
                    // In the three-column shape the middle level holds objects with "key" labels,
                    // and only the innermost "values" are plain strings.
                    secondColumnData = pickerData.getJSONObject(selectedIndexes[0]).getJSONArray("values");
                    String strArr2[] = new String[secondColumnData.size()];
                    for(int i = 0; i < secondColumnData.size(); i++) {
                        JSONObject obj = secondColumnData.getJSONObject(i);
                        strArr2[i] =obj.getString("key");
                    }
                    secondAdapter = new ArrayAdapter(context, strArr2, selectedIndexes[1]);
                    secondAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                    secondAdapter.setTextColor(Color.parseColor("#c64a79"));
                    // The third list follows the preset first and second indexes, so a preset
                    // second index must fit inside the chosen first entry's list.
                    thirdColumnData = pickerData.getJSONObject(selectedIndexes[0]).getJSONArray("values").getJSONObject(selectedIndexes[1]).getJSONArray("values");
                    String strArr3[] = new String[thirdColumnData.size()];
                    for(int i = 0; i < thirdColumnData.size(); i++) {
                        strArr3[i] =thirdColumnData.getString(i);
                    }
                    thirdAdapter = new ArrayAdapter(context, strArr3, selectedIndexes[2]);
                    thirdAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                    thirdAdapter.setTextColor(Color.parseColor("#c64a79"));

                }
            }
            // Each wheel gets weight 1, so the visible wheels split the host's space in equal
            // shares.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.gravity = Gravity.CENTER;
            firstWheel = new WheelView(context);
            secondWheel = new WheelView(context);
            thirdWheel = new WheelView(context);
            firstWheel.setLayoutParams(layoutParams);
            secondWheel.setLayoutParams(layoutParams);
            thirdWheel.setLayoutParams(layoutParams);
            firstWheel.setVisibleItems(3);
            secondWheel.setVisibleItems(3);
            thirdWheel.setVisibleItems(3);
            if(columnCount == 1){
                firstWheel.setVisibility(View.VISIBLE);
                secondWheel.setVisibility(View.GONE);
                thirdWheel.setVisibility(View.GONE);
            }
            if(columnCount == 2){
                firstWheel.setVisibility(View.VISIBLE);
                secondWheel.setVisibility(View.VISIBLE);
                thirdWheel.setVisibility(View.GONE);
            }
            if(columnCount >= 3){
                firstWheel.setVisibility(View.VISIBLE);
                secondWheel.setVisibility(View.VISIBLE);
                thirdWheel.setVisibility(View.VISIBLE);
            }
            firstWheel.setViewAdapter(firstAdapter);
            secondWheel.setViewAdapter(secondAdapter);
            thirdWheel.setViewAdapter(thirdAdapter);
            // Positions come from selectedIndexes, so indexes set earlier through
            // setSelectedIndexes become the starting selection here.
            firstWheel.setCurrentItem(selectedIndexes[0]);
            secondWheel.setCurrentItem(selectedIndexes[1]);
            thirdWheel.setCurrentItem(selectedIndexes[2]);

            // Dropping the old wheels also drops their listeners, so repeated pickerData sets do
            // not pile up handlers.
            hostLayout.removeAllViews();
            hostLayout.addView(firstWheel);
            hostLayout.addView(secondWheel);
            hostLayout.addView(thirdWheel);

            // When wheel one moves, the later columns are reset to 0 and reloaded from the newly
            // chosen entry. The event for column one is sent after that.
            firstWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onWheelChanged(WheelView source, int oldValue, int newValue) {
                    if(columnCount == 2){
                        // The flag is raised only when wheel two is away from 0, the case where
                        // resetting it counts as a change. Its listener then uses up the flag
                        // instead of sending its own event.
                        if(secondWheel.getCurrentItem() != 0) suppressSecondEvent = true;

                        secondWheel.setCurrentItem(0);
                        secondColumnData = pickerData.getJSONObject(firstWheel.getCurrentItem()).getJSONArray("values");
                        String strArr2[] = new String[secondColumnData.size()];
                        for(int i = 0; i < secondColumnData.size(); i++) {
                            strArr2[i] =secondColumnData.getString(i);
                        }
                        secondAdapter = new ArrayAdapter(context, strArr2, 0);
                        secondAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                        secondAdapter.setTextColor(Color.parseColor("#c64a79"));
                        secondWheel.setViewAdapter(secondAdapter);
                    }
                    if(columnCount >= 3) {
                        if(secondWheel.getCurrentItem() != 0) suppressSecondEvent = true;
                        if(thirdWheel.getCurrentItem() != 0) suppressThirdEvent = true;

                        // If resetting wheel two runs its listener, that listener also resets and
                        // reloads wheel three. The rebuild below then repeats that work with the
                        // same first index and child 0.
                        secondWheel.setCurrentItem(0);
                        thirdWheel.setCurrentItem(0);
                        secondColumnData = pickerData.getJSONObject(firstWheel.getCurrentItem()).getJSONArray("values");
                        String strArr2[] = new String[secondColumnData.size()];
                        for(int i = 0; i < secondColumnData.size(); i++) {
                            JSONObject obj = secondColumnData.getJSONObject(i);
                            strArr2[i] =obj.getString("key");
                        }
                        secondAdapter = new ArrayAdapter(context, strArr2, 0);
                        secondAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                        secondAdapter.setTextColor(Color.parseColor("#c64a79"));
                        // Child 0 of the new middle list is used because wheel two was just reset
                        // to 0.
                        thirdColumnData = pickerData.getJSONObject(firstWheel.getCurrentItem()).getJSONArray("values").getJSONObject(0).getJSONArray("values");
                        String strArr3[] = new String[thirdColumnData.size()];
                        for(int i = 0; i < thirdColumnData.size(); i++) {
                            strArr3[i] =thirdColumnData.getString(i);
                        }
                        thirdAdapter = new ArrayAdapter(context, strArr3, 0);
                        thirdAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                        thirdAdapter.setTextColor(Color.parseColor("#c64a79"));
                        secondWheel.setViewAdapter(secondAdapter);
                        thirdWheel.setViewAdapter(thirdAdapter);
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("column", "one");
                    params.put("index", firstWheel.getCurrentItem());
                    fireEvent("selectedChange", params);
                }
            });
            // Wheel two either sends its event or uses up a pending suppress flag, then, for three
            // columns, reloads wheel three from the current first and second positions.
            secondWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onWheelChanged(WheelView source, int oldValue, int newValue) {
                    if(suppressSecondEvent == false){
                        Map<String, Object> params = new HashMap<>();
                        params.put("column", "two");
                        params.put("index", secondWheel.getCurrentItem());
                        fireEvent("selectedChange", params);
                    } else{
                        suppressSecondEvent = false;
                    }
                    // This runs even when the event was suppressed, so a reset that came from
                    // wheel one still reloads column three.
                    if(columnCount >= 3) {
                        if(thirdWheel.getCurrentItem() != 0) suppressThirdEvent = true;
                        thirdWheel.setCurrentItem(0);
                        // Example: with wheel one at 1 and wheel two at 2, the labels come from
                        // data[1].values[2].values.
                        thirdColumnData = pickerData.getJSONObject(firstWheel.getCurrentItem()).getJSONArray("values").getJSONObject(secondWheel.getCurrentItem()).getJSONArray("values");
                        String strArr3[] = new String[thirdColumnData.size()];
                        for (int i = 0; i < thirdColumnData.size(); i++) {
                            strArr3[i] = thirdColumnData.getString(i);
                        }
                        thirdAdapter = new ArrayAdapter(context, strArr3, 0);
                        thirdAdapter.setTextSize(context.getResources().getDimension(R.dimen.wheeltextsize));
                        thirdAdapter.setTextColor(Color.parseColor("#c64a79"));
                        thirdWheel.setViewAdapter(thirdAdapter);
                    }
                }
            });
            thirdWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onWheelChanged(WheelView source, int oldValue, int newValue) {
                    // Wheel three reports only when neither flag is set. Any pending flag means
                    // this change is part of a reset cascade, and both flags are cleared so the
                    // next real scroll is reported.
                    if(suppressSecondEvent == false && suppressThirdEvent == false){
                        Map<String, Object> params = new HashMap<>();
                        params.put("column", "three");
                        params.put("index", thirdWheel.getCurrentItem());
                        fireEvent("selectedChange", params);
                    } else{
                        suppressSecondEvent = false;
                        suppressThirdEvent = false;
                    }

                }
            });


        }

        return super.setProperty(key, value);
    }
    // js 调用 native 方法
    @JSMethod(uiThread = false)
    public void getSelectedIndexes(JSCallback callback) {
        // Returns the live wheel positions as strings, one per column. For example, two columns at
        // positions 1 and 0 give ["1","0"]. It reads the wheels, so pickerData must have been set
        // first.
        JSONArray array = new JSONArray();
        if(columnCount == 1){
            array.add(firstWheel.getCurrentItem() + "");
        }
        if(columnCount == 2) {
            array.add(firstWheel.getCurrentItem() + "");
            array.add(secondWheel.getCurrentItem() + "");
        }
        if(columnCount >= 3) {
            array.add(firstWheel.getCurrentItem() + "");
            array.add(secondWheel.getCurrentItem() + "");
            array.add(thirdWheel.getCurrentItem() + "");
        }
        callback.invoke(array);
    }
    /**
     * Runs on the UI thread because it may move views. Called before pickerData, it only stores
     * indexes, which later decide the starting positions and which nested lists load.
     */
    @JSMethod(uiThread = true)
    public void setSelectedIndexes(JSONArray indexes){
        // Null or arrays of any size other than 1 to 3 are ignored, and entries not given keep
        // their earlier values. Wheels already built move to the new indexes.
        if(indexes != null && indexes.size() == 1){
            // Each entry may be a number or a numeric string, since its text form is parsed. Any
            // other text makes parseInt throw NumberFormatException.
            selectedIndexes[0] = Integer.parseInt(indexes.get(0).toString());
        } else if(indexes != null && indexes.size() == 2) {
            selectedIndexes[0] = Integer.parseInt(indexes.get(0).toString());
            selectedIndexes[1] = Integer.parseInt(indexes.get(1).toString());
        } else if(indexes != null && indexes.size() == 3) {
            selectedIndexes[0] = Integer.parseInt(indexes.get(0).toString());
            selectedIndexes[1] = Integer.parseInt(indexes.get(1).toString());
            selectedIndexes[2] = Integer.parseInt(indexes.get(2).toString());
        }
        // Wheel one is moved first. If that runs its listener, wheels two and three are reset to 0
        // and reloaded, and the two calls after it then put the requested indexes back in place.
        if(firstWheel != null){
            firstWheel.setCurrentItem(selectedIndexes[0]);
            secondWheel.setCurrentItem(selectedIndexes[1]);
            thirdWheel.setCurrentItem(selectedIndexes[2]);
        }
    }


}
