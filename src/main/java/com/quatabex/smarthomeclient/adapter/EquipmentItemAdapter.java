/*
 * Turns a list of device maps into list rows and sends control commands when a row's switch is
 * toggled. getView picks a row layout from the map's equiptype: 1 gives a toggle, 2 gives a seek
 * bar with the current value, and anything else gives only an icon and a name. Each control's view
 * id is set to the device's numeric equipid, so the one shared listener for each kind of control
 * can tell which device fired. Toggling a switch builds a JSON frame and writes it through the
 * owning SocketActivity's output, while releasing the seek bar only shows its id in a toast.
 */
package com.quatabex.smarthomeclient.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.activity.SocketActivity;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EquipmentItemAdapter extends BaseAdapter {
	
    /**
     * Each map is one device, read by the lowercase keys equipid, equiptype, equipimg, equipname
     * and equipstatus; values are parsed as integers wherever the code needs numbers.
     */
    private List<Map> equipments;
    
    /**
     * Kept as SocketActivity rather than a plain Context because the switch listener writes
     * through its getOut() stream.
     */
    private SocketActivity context;
    
    private CompoundButton.OnCheckedChangeListener switchBtnListener = new CompoundButton.OnCheckedChangeListener() {
		// Builds a frame of type "3" with the device id read back from the button's view id, plus
		// "1" for on or "0" for off; for example, checking device 7's switch sends EquipId "7" and
		// Status "1" as one JSON line.
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			Map req = new HashMap();
	    	req.put("FrameType", "3");
			req.put("EquipId", buttonView.getId()+"");
			req.put("Status", isChecked?"1":"0");
			context.getOut().println(JSONUtil.toJson(req)); //发送控制设备数据
		}
	};
	
	private SeekBar.OnSeekBarChangeListener moveBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		// Runs once per drag, on release; it only shows the bar's view id, which getView set to
		// the device id, and sends nothing.
		public void onStopTrackingTouch(SeekBar seekBar) {
			Toast.makeText(seekBar.getContext(), seekBar.getId()+"", Toast.LENGTH_SHORT).show();
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};
    
	public EquipmentItemAdapter(SocketActivity context, List<Map> equipments) {
		this.context = context;
		this.equipments = equipments;
	}
	
	public int getCount() {
		return equipments.size();
	}

	public Object getItem(int position) {
		return equipments.get(position);
	}

	/**
	 * Every map must hold a numeric equipid; a missing key or a non-numeric value throws.
	 */
	public long getItemId(int position) {
		return Long.parseLong(equipments.get(position).get("equipid").toString());
	}

	/**
	 * Inflates a new row on each call, and a non-numeric equiptype, equipimg, equipid or status
	 * throws NumberFormatException.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Map<String, String> equipment = (Map<String, String>)getItem(position);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		switch(Integer.parseInt(equipment.get("equiptype"))) {
			case 1://开关类设备
				view = layoutInflater.inflate(R.layout.activity_equipment_switch, null);
				
				ImageView equipImg = (ImageView)view.findViewById(R.id.equipImg);
				// equipimg is a 1-based index into the equipment drawables starting at R.drawable.equip_icon_1
				equipImg.setImageResource(R.drawable.equip_icon_1+Integer.parseInt(equipment.get("equipimg"))-1);
				
				TextView equipLabel = (TextView)view.findViewById(R.id.equipLabel);
				equipLabel.setText(equipment.get("equipname"));
				
				ToggleButton switchBtn = (ToggleButton)view.findViewById(R.id.switchBtn);
				// Lets switchBtnListener recover which device to control, since one listener
				// serves every row.
				switchBtn.setId(Integer.parseInt(equipment.get("equipid")));
				// The state is set before the listener is attached, so showing the stored status
				// does not send a control frame.
				switchBtn.setChecked("1".equals(equipment.get("equipstatus")));
				switchBtn.setOnCheckedChangeListener(switchBtnListener);
				break;
			case 2://可调节类设备
				view = layoutInflater.inflate(R.layout.activity_equipment_move, null);
				
				equipImg = (ImageView)view.findViewById(R.id.equipImg);
				// Same icon rule as the switch row: equipimg "3" picks the drawable id two past
				// equip_icon_1.
				equipImg.setImageResource(R.drawable.equip_icon_1+Integer.parseInt(equipment.get("equipimg"))-1);
				
				equipLabel = (TextView)view.findViewById(R.id.equipLabel);
				equipLabel.setText(equipment.get("equipname"));
				
				TextView statusValue = (TextView)view.findViewById(R.id.statusValue);
				statusValue.setText(equipment.get("equipstatus"));
				
				SeekBar moveBar = (SeekBar)view.findViewById(R.id.moveBar);
				moveBar.setId(Integer.parseInt(equipment.get("equipid")));
				// Progress is set before the listener is attached, and equipstatus must be an
				// integer string here.
				moveBar.setProgress(Integer.parseInt(equipment.get("equipstatus")));
				moveBar.setOnSeekBarChangeListener(moveBarListener);
				break;
			// Unknown types get a display-only row with no control.
			default:
				view = layoutInflater.inflate(R.layout.activity_equipment_normal, null);
				
				equipImg = (ImageView)view.findViewById(R.id.equipImg);
				equipImg.setImageResource(R.drawable.equip_icon_1+Integer.parseInt(equipment.get("equipimg"))-1);
				
				equipLabel = (TextView)view.findViewById(R.id.equipLabel);
				equipLabel.setText(equipment.get("equipname"));
				break;
		}
		return view;
	}
}
