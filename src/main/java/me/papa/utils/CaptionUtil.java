/*
 * Turns caption text holding @-mention tokens into display text and request payloads. Static
 * helpers swap mention tokens for user names, wrap tag text in #...# markers, extract and check
 * hashtags, and serialise mention and tag lists as JSON or comma lists. For a TextView, filterAts
 * escapes the caption and turns h-type mentions into HTML anchors, recording their user ids in
 * atUserIds. It then parses the HTML, and buildAtSpans swaps each anchor for a clickable
 * AtUserSpan that opens that user's profile. Anchors are paired with the recorded ids purely by
 * their order.
 */
package me.papa.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.AtInfo;
import me.papa.model.UserInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.widget.text.EllipsizeText;

import org.json.JSONArray;
import org.json.JSONStringer;

public class CaptionUtil {

	/**
	 * Ids of linked mentions, in the order their anchors appear in the caption. filterAts clears
	 * the list before each render so buildAtSpans can index it from zero.
	 */
	private ArrayList<String> atUserIds = new ArrayList<String>();

	/**
	 * Host activity that AtUserSpan uses to open profiles and that is passed on to EllipsizeText.
	 */
	private FragmentActivity activity;

	public CaptionUtil(FragmentActivity activity) {
		this.activity = activity;
	}

	private SpannableStringBuilder buildAtSpans(Spanned spanned,
			Map<String, String> hs) {
		SpannableStringBuilder containerSpanned = null;
		if (spanned instanceof Spannable) {
			URLSpan[] urlSpans = null;
			urlSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);
			containerSpanned = new SpannableStringBuilder(spanned);
			// The URLSpans are read before this line, and this copy keeps the text but drops every
			// span, so only the AtUserSpans added below remain.
			containerSpanned.clearSpans();
			int hashtagSpanCounter = 0;
			for (int i = 0; i < urlSpans.length; i++) {
				AtUserSpan atUserSpans = new AtUserSpan(
						urlSpans[i].getURL());
				// Only anchors whose URL starts with "@" come from linkifyAts, so the n-th such
				// anchor takes the n-th recorded id; for example, two mention links get
				// atUserIds[0] and atUserIds[1].
				if (urlSpans[i].getURL().startsWith("@")) {
					atUserSpans.setUserId(atUserIds.get(hashtagSpanCounter));
					hashtagSpanCounter++;
				}
				containerSpanned.setSpan(atUserSpans,
						spanned.getSpanStart(urlSpans[i]),
						spanned.getSpanEnd(urlSpans[i]),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return containerSpanned;
	}
	
	/**
	 * Null or empty input gives "". Spaces become &nbsp; so that Html.fromHtml keeps runs of them.
	 */
	private String escapeHtml(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		return str.replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	private String linkifyAts(String caption, Map<String, String> hs) {
		ArrayList<String> links = new ArrayList<String>();
		
		Matcher m = Utils.AT_PATTERN.matcher(caption);
		StringBuffer sb = new StringBuffer();
		
		// Each AT_PATTERN match whose id (group 2) has a name in hs is rewritten. Tag "h" becomes
		// an anchor whose href and text are "@" plus the escaped name, followed by a space; tags
		// s, t and r become plain "@name". Ids without a name skip appendReplacement, so the next
		// append copies their original token unchanged.
		while (m.find()) {
			String orgStr = m.group(0);
			String tag = m.group(1);
			String userId = m.group(2);
			
			// replace by user name
			String allNameStr = null;
			String name = hs.get(userId);
			
			if (!TextUtils.isEmpty(name)) {
				String allName = "@" + escapeHtml(name);
				if (tag.equals("h")) {
					allNameStr = "<a href=\"" + allName + "\">" + allName + "</a> ";
					// Ids are recorded in the same order the anchors are emitted, which
					// buildAtSpans relies on.
					atUserIds.add(userId);
				} else if (tag.equals("s") || tag.equals("t") || tag.equals("r")) {
					allNameStr = allName;
				}
				
				links.add(orgStr);
				try {
					m.appendReplacement(sb, Matcher.quoteReplacement(allNameStr));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		m.appendTail(sb);
		return sb.toString();
	}


	/**
	 * Maps user id to display name with emoji stripped. Tag entries are added after friends, so on
	 * a duplicate id the tag's nickname wins, or its name when the nickname is empty.
	 */
	private static Map<String, String> buildUserNameMap(List<UserInfo> atFriends, List<AtInfo> hatTags){
		Map<String, String> hs = new HashMap<String, String>();
		if (!CollectionUtils.isEmpty(atFriends)) {
			for (int i = 0; i < atFriends.size(); ++i) {
				hs.put(atFriends.get(i).getId(), StringUtils.stripEmoji(atFriends.get(i).getName()).toString());
			}
		}

		if (!CollectionUtils.isEmpty(hatTags)) {
			for (int i = 0; i < hatTags.size(); ++i) {
				String nickname = hatTags.get(i).getNickname();
				if(TextUtils.isEmpty(nickname)){
					nickname = hatTags.get(i).getName();
				}
				hs.put(hatTags.get(i).getId(), StringUtils.stripEmoji(nickname).toString());
			}
		}
		return hs;
	}
	
	private static String replaceAtNames(String text, Map<String, String> hs){
		String allStr = null;
        try {
            Matcher m = Utils.AT_PATTERN.matcher(text);
            StringBuffer sb = new StringBuffer();

            while (m.find()) {
                // Unlike linkifyAts, this puts the bare name in place of the token, with no "@"
                // prefix; ids with no name stay as written.
                String name = hs.get(m.group(2));
                if (!TextUtils.isEmpty(name)) {
                	// escape backslashes and dollar signs so appendReplacement treats them literally
                	String escapedName = Matcher.quoteReplacement(name);
                	
                	if (!TextUtils.isEmpty(escapedName)) {
                        m.appendReplacement(sb, escapedName);
					}
                }
            }

            m.appendTail(sb);
            allStr = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
		// Null if matching threw, so filterAtString can return null; otherwise the rewritten text.
		return allStr;
	}
	
	public static String filterAtString(String text, List<UserInfo> atFriends, List<AtInfo> hatTags){
		if (TextUtils.isEmpty(text)) {
			return "";
		} else {
			String allStr = null;
			Map<String, String> hs = buildUserNameMap(atFriends, hatTags);
			// With neither list present the map is empty, so the text is returned untouched
			// without running the pattern.
			if (!CollectionUtils.isEmpty(atFriends) || !CollectionUtils.isEmpty(hatTags)) {
				allStr = replaceAtNames(text, hs);
			} else {
				allStr = text;
			}
			return allStr;
		}
	}
	
	public static String findTagsAndTrim(String caption) {
		String resultStr = caption;

		Matcher m2 = Utils.TAG_PATTERN.matcher(caption);
		StringBuffer sb2 = new StringBuffer();

		while (m2.find()) {
			String orgStr = m2.group(1);
			// Skipped matches get no appendReplacement, so the next append copies them verbatim.
			// Any other group 1 text becomes "#" plus its trimmed form plus "#".
			if (orgStr.contains("@") || orgStr.contains("#")
					|| orgStr.length() <= 0) {
				continue;
			}
			String orgStr2 = StringUtils.trim(orgStr);
			m2.appendReplacement(sb2, Matcher.quoteReplacement("#" + orgStr2 + "#"));
		}
		m2.appendTail(sb2);
		resultStr = sb2.toString();
		return resultStr;
	}

	
	public static String getAtParams(Collection<AtInfo>atTags) {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.array();
			// atTags must not be null. Each element becomes one object carrying all five fields.
			for (AtInfo str : atTags) {
				stringer.object();
				stringer.key("avatar").value(str.getAvatar());
				stringer.key("id").value(str.getId());
				stringer.key("type").value(str.getType());
				stringer.key("name").value(str.getName());
				stringer.key("nickname").value(str.getNickname());
				stringer.endObject();
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringer.toString();

	}

	
	public static String getAtString(Collection<AtInfo>atTags) {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.array();
			for (AtInfo str : atTags) {
				stringer.object();
				stringer.key("id").value(str.getId());
				stringer.key("type").value(str.getType());
				// Sends the nickname when present, otherwise the name, under a single "name" key,
				// whereas getAtParams sends both.
				stringer.key("name").value(TextUtils.isEmpty(str.getNickname())?str.getName():str.getNickname());
				stringer.endObject();
			}
			stringer.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringer.toString();

	}

	

	public static JSONArray getTagJsonArray(String filter){
		JSONArray origiJsonArray = null;
		// An empty or null filter gives null rather than an empty array.
		if(!TextUtils.isEmpty(filter)){
			origiJsonArray = new JSONArray();
			String[] hashTagStr = filter.split("[,]");
			for (String string : hashTagStr) {
				// Splits on commas and drops blank pieces, but kept pieces keep their spaces: "a,
				// ,b" gives ["a","b"], and "a, b" gives ["a"," b"].
				if(!TextUtils.isEmpty(string)&&string.trim().length()>0){
					origiJsonArray.put(string);
				}
			}
		}
		return origiJsonArray;
	}
	
	/**
	 * Joins the tags with plain commas and no JSON quoting: [x, y] gives "x,y", and a null or
	 * empty collection gives "".
	 */
	public static String getTagJsonString(Collection<String> tags){
		StringBuilder jsonArray = new StringBuilder();
		if(!CollectionUtils.isEmpty(tags)){
			for(Iterator<String> it=tags.iterator();it.hasNext();){
				String tag = it.next();
					jsonArray.append(tag);
					if(it.hasNext()){
						jsonArray.append(",");
					}
			}
		}
		return jsonArray.toString();
	}
	
	
	
	/**
	 * Collects text between paired '#' characters. "#a##bb# x" yields "a,bb" with true, an
	 * unclosed trailing "#..." is dropped, and "##" adds nothing. The flag turns false when any
	 * tag exceeds 20 characters or more than 10 tags are found, but the tags are still returned.
	 */
	public static final Pair<Boolean, String> getTagsFromCaption(String str) {
		Pair<Boolean, String> hashtagPair;
		StringBuilder tagsBuilder = new StringBuilder();
		boolean isTagAvailable = true;
		StringBuilder tmp = null;
		int hashtagCount = 0;
		for (char ch : str.toCharArray()) {
			if(tmp==null){//tmp为空时（已经可以保证前一个tag以'#'作为结尾了）
				if (ch == '#') {
					tmp = new StringBuilder();
				}
			}else{//tmp非空
				if (ch == '#') {
					if (tmp.length() > 0) {
						tagsBuilder.append(tmp.toString()).append(',');
						
						hashtagCount++;
						if (tmp.length() > 20) {
							isTagAvailable = false;
						}
					}
					tmp = null;
				} else {
					tmp.append(ch);
				}
			}
		}

		// Removes the comma left after the last tag.
		if(!TextUtils.isEmpty(tagsBuilder)){
			int i = tagsBuilder.length() - 1;
			if (tagsBuilder.charAt(i) == ',') {
				tagsBuilder.deleteCharAt(i);
			}
		}

		if (hashtagCount > 10) {
			isTagAvailable = false;
		}
		
		hashtagPair = new Pair<Boolean, String>(isTagAvailable, tagsBuilder.toString());
		
		return hashtagPair;
	}
	
	
	public void filterAts(TextView captionTextView, String before_caption, List<UserInfo>hatFriends, List<AtInfo> hatTags) {

		// Resets the id list so anchor indexes in buildAtSpans start at zero for this caption.
		atUserIds.clear();
		Map<String, String> hs = buildUserNameMap(hatFriends, hatTags);
		// Escaping comes before linkifying, so the only markup Html.fromHtml sees is the anchors
		// that linkifyAts adds.
		before_caption = escapeHtml(before_caption);

		if (!CollectionUtils.isEmpty(hatFriends) || !CollectionUtils.isEmpty(hatTags)) {
			before_caption = linkifyAts(before_caption, hs);
		}

		// Html.fromHtml turns each anchor into a URLSpan whose URL is "@name", which buildAtSpans
		// then replaces.
		SpannableString captionSS = new SpannableString(Html.fromHtml(before_caption));
		captionTextView.setText(buildAtSpans(captionSS, hs));
	}
	
	/**
	 * 包括 折叠或者打开caption text
	 * @param captionEllipsizeTextView
	 * @param caption
	 * @param before_caption
	 * @param atFriends
	 * @param hatTags
	 */
	public void filterEllipsizeAts(EllipsizeText captionEllipsizeTextView,
			String caption, String before_caption, List<UserInfo> atFriends,
			List<AtInfo> hatTags) {
		
		// Sets the plain caption first, then hands the activity, raw caption and mention lists to
		// the view's own filterAts.
		captionEllipsizeTextView.setText(caption);
		captionEllipsizeTextView.filterAts(activity, before_caption, atFriends, hatTags);
	}
		
	public void parseCaptionEx(String str) {
		ArrayList<String> links = new ArrayList<String>();

		Matcher m = Utils.AT_PATTERN.matcher(str);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String orgStr = m.group();
			links.add(orgStr);
			m.appendReplacement(sb, orgStr);
		}

		m.appendTail(sb);
	}
	
	
	
	
	
	
	/**
	 * Red, non-underlined mention link; a click opens ProfileFragment in a new activity with the
	 * stored user id. userId stays null unless buildAtSpans sets it.
	 */
	private class AtUserSpan extends ClickableSpan {

	    private String url;
	    private String userId;

	    AtUserSpan(String url) {
	        this.url = url;
	    }

	    @Override
	    public void onClick(View widget) {
	        // Spans whose URL does not start with "@" ignore clicks.
	        if (url.startsWith("@")) {
	        	Bundle args = new Bundle();
				args.putString("me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID", userId);
				FragmentUtils.navigateToInNewActivity(activity, new ProfileFragment(), args);
	        }
	    }

	    public void setUserId(String id) {
	        userId = id;
	    }

	    @Override
	    public void updateDrawState(TextPaint ds) {
	        ds.setUnderlineText(false);
	        ds.setColor(AppContext.getColor(R.color.red));
	    }
	}



}
