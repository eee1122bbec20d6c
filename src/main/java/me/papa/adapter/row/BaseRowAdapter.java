/*
 * Holds shared margin sizes and user-profile helpers for the row adapters. The margins are read
 * once from dimension resources into static fields when the class loads, and getters expose them.
 * Three of them can be overwritten through setters, which changes them for every later bind. The
 * helpers pull third-party account info out of a user's extra data with a null check at each step,
 * and getSignature combines them into one display line.
 */
package me.papa.adapter.row;

import android.text.TextUtils;

import me.papa.R;
import me.papa.model.QQInfo;
import me.papa.model.RenrenInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.utils.ViewUtils;

public class BaseRowAdapter {

	/**
	 * Static, so every adapter shares these values and they are resolved once, when the class
	 * loads.
	 */
	private static int padding = ViewUtils.getDimenPx(R.dimen.normal_margin);
	private static int paddingTiny = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin);
	private static int paddingSmall = ViewUtils.getDimenPx(R.dimen.normal_small_margin);
	private static int paddingMid = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
	private static int paddingLarge = ViewUtils.getDimenPx(R.dimen.normal_large_margin);
	private static int paddingSuper = ViewUtils.getDimenPx(R.dimen.normal_super_margin);
	private static int paddingExtrame = ViewUtils.getDimenPx(R.dimen.normal_extrame_margin);
	private static int paddingBloody = ViewUtils.getDimenPx(R.dimen.normal_bloody_margin);

	public static int getPadding() {
		return padding;
	}

	public static int getPaddingBloody() {
		return paddingBloody;
	}

	public static int getPaddingExtrame() {
		return paddingExtrame;
	}

	public static int getPaddingLarge() {
		return paddingLarge;
	}

	public static int getPaddingMid() {
		return paddingMid;
	}

	public static int getPaddingSmall() {
		return paddingSmall;
	}

	public static int getPaddingSuper() {
		return paddingSuper;
	}

	public static int getPaddingTiny() {
		return paddingTiny;
	}

	/**
	 * Returns null when the user, its extra data or the QQ entry is missing; the Renren and Weibo
	 * getters follow the same pattern.
	 */
	public static QQInfo getQzoneInfo(UserInfo userInfo) {
		return userInfo == null || userInfo.getExtra() == null || userInfo.getExtra().getQqweibo() == null ? null : userInfo.getExtra()
				.getQqweibo();
	}

	public static RenrenInfo getRenrenInfo(UserInfo userInfo) {
		return userInfo == null || userInfo.getExtra() == null || userInfo.getExtra().getRenren() == null ? null
				: userInfo.getExtra().getRenren();
	}

	/**
	 * Precedence is verification info, then the Weibo, QQ and Renren verified reasons in that
	 * order, then the user's own signature, else an empty string. userInfo must not be null, since
	 * getVerifyInfo is called before any check.
	 */
	public static String getSignature(final UserInfo userInfo) {
		if (!TextUtils.isEmpty(userInfo.getVerifyInfo())) {
			return userInfo.getVerifyInfo();
		} else {
			final WeiboInfo weiboInfo = getSinaWeiboInfo(userInfo);
			if (weiboInfo == null || TextUtils.isEmpty(weiboInfo.getVerifiedReason())) {
				final QQInfo qzoneInfo = getQzoneInfo(userInfo);
				if (qzoneInfo == null || TextUtils.isEmpty(qzoneInfo.getVerifiedReason())) {
					final RenrenInfo renrenInfo = getRenrenInfo(userInfo);
					if (renrenInfo == null || TextUtils.isEmpty(renrenInfo.getVerifiedReason())) {
						if (!TextUtils.isEmpty(userInfo.getSignature())) {
							return userInfo.getSignature();
						} else {
							return "";
						}
					} else {
						return renrenInfo.getVerifiedReason();
					}
				} else {
					return qzoneInfo.getVerifiedReason();
				}
			} else {
				return weiboInfo.getVerifiedReason();
			}
		}
	}

	public static WeiboInfo getSinaWeiboInfo(UserInfo userInfo) {
		return userInfo == null || userInfo.getExtra() == null || userInfo.getExtra().getWeibo() == null ? null : userInfo.getExtra().getWeibo();
	}

	/**
	 * Changes the static value for all adapters, so only rows bound afterwards use it.
	 */
	public static void setPaddingBloody(int paddingBloody) {
		BaseRowAdapter.paddingBloody = paddingBloody;
	}

	public static void setPaddingExtrame(int paddingExtrame) {
		BaseRowAdapter.paddingExtrame = paddingExtrame;
	}

	public static void setPaddingSuper(int paddingSuper) {
		BaseRowAdapter.paddingSuper = paddingSuper;
	}

}
