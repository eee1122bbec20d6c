/*
 * Binds one coin-pack row in the shop, showing the coin amount and the price, with a click that
 * passes the pack to the fragment's charge handler. create inflates the row and stores its holder
 * in the tag for bindView.
 */
package me.papa.adapter.row;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import me.papa.R;
import me.papa.fragment.PaBiShopFragment;
import me.papa.model.PaBiInfo;
import me.papa.utils.Utils;

public class PaBiRowAdapter {

	static class PaBiViewHolder {
		public TextView payText;
		public TextView payGet;
	}

	/**
	 * Shared by every row and built on the first bind, with exactly two decimals in the default
	 * locale's pattern and symbols.
	 */
	private static DecimalFormat moneyFormat;

	public static void bindView(View convertView, Context context, final PaBiInfo payInfo, int position, final PaBiShopFragment fragment) {
		if(moneyFormat == null){
			moneyFormat = new DecimalFormat();
			moneyFormat.setMinimumFractionDigits(2);
			moneyFormat.setMaximumFractionDigits(2);
			
		}
		
		PaBiViewHolder oper = (PaBiViewHolder) convertView.getTag();
		oper.payText.setText(context.getString(R.string.n_pabi, Utils.convertToPabiStr(payInfo.getPapaMoney())));
		// Real money is held in hundredths: 600 becomes 6.00 after the division and formatting,
		// shown after the fixed sign character.
		oper.payGet.setText("\uffe5" + moneyFormat.format(payInfo.getRealMoney() / 100.00));

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragment.OnClickCharge(payInfo);
			}
		});
	}

	@SuppressLint("InflateParams")
	public static View create(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View convertView = inflater.inflate(R.layout.row_pabi_item, null);
		PaBiViewHolder oper = new PaBiViewHolder();
		oper.payText = (TextView) convertView.findViewById(R.id.pay_text);
		oper.payGet = (TextView) convertView.findViewById(R.id.pay_get);
		// bindView reads the holder back only through this tag.
		convertView.setTag(oper);
		return convertView;
	}
}
