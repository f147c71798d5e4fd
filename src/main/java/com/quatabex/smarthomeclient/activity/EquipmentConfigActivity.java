/*
 * Lets the user tick equipment of one room into a static set of equipment ids, built from the
 * EquipList JSON that EquipmentActivity cached for that room. Each row shows an icon, a name and a
 * checkbox whose view id is the equipment id. Ticking adds that id as a string and unticking
 * removes it. EquipmentActivity saves the set to a file when it is destroyed and reloads it when
 * created.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EquipmentConfigActivity extends Activity {

	/**
	 * Shared with EquipmentActivity, which fills it from and saves it to equipment.dat.
	 */
	public static Set<String> equipmentConfig = new HashSet<String>();

	private LinearLayout container;
	private String roomId;
	// 定义布局属性
	private final LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, 132);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_config);
		container = (LinearLayout) findViewById(R.id.container);
		roomId = getIntent().getStringExtra("roomId");
		buildEquipmentItem();
	}

	private void buildEquipmentItem() {
		String equipmentData = EquipmentActivity.equipmentData.get(roomId);
		// Stays empty when no list has been loaded for this room yet.
		if (equipmentData != null) {
			List<Map> equipments = JSONUtil.getListFromJson(equipmentData);
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			for (Map<String, String> equipment : equipments) {
				View view = layoutInflater.inflate(
						R.layout.layout_equipment_config, null);
				ImageView equipmentImg = (ImageView) view
						.findViewById(R.id.img_equipment);
				equipmentImg
						.setImageResource(Integer.parseInt(equipment
								.get("equipimg")) + R.drawable.equip_icon_1);
				TextView equipmentLabel = (TextView) view
						.findViewById(R.id.label_equipment);
				equipmentLabel.setText(equipment.get("equipname"));
				String equipId = equipment.get("equipid");
				CheckBox flag = (CheckBox) view.findViewById(R.id.flag);
				// The listener is attached before setChecked, so pre-ticked ids are added again.
				// The set ignores such duplicates.
				flag.setId(Integer.parseInt(equipId));
				flag.setOnCheckedChangeListener(onCheckedChangeListener);
				if (equipmentConfig.contains(equipId)) {
					flag.setChecked(true);
				}
				view.setLayoutParams(itemLayoutParams);
				container.addView(view);
			}
		}
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				equipmentConfig.add(buttonView.getId()+"");
			}else{
				equipmentConfig.remove(buttonView.getId()+"");
			}
		}
	};
}
