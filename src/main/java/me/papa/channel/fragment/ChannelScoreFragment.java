/*
 * Shows the logged-in user's channel score page. The avatar and name come from AuthHelper when the
 * view is created. The medals, score, track count, continuous days and allowance come from
 * ChannelScoreRequest, which runs again on every onResume and rebinds the views through bindScore.
 * The action-bar button opens the rules page in a web view in a new activity.
 */
package me.papa.channel.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.channel.ChannelScoreRequest;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.CommonWebViewFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.ChannelScoreInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.medal.MedalLayout;

public class ChannelScoreFragment extends BaseFragment {
	private CircleImageView avatarView;
	private TextView usernameView;
	private MedalLayout medalLayout;
	private TextView countView;
	private TextView scoreView;
	private TextView messageView;
	private TextView textView;
	private ImageView backgroundView;

	/**
	 * Null until the first successful response; bindScore does nothing before then.
	 */
	private ChannelScoreInfo scoreInfo;

	/**
	 * Rules page address passed to the web view as web_url.
	 */
	private String ruleUrl = "http://app.example/act/trackrule";

	private void loadScore() {
		// A new request with fresh callbacks is built on each call, using this fragment's loader
		// manager.
		ChannelScoreRequest request = new ChannelScoreRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<ChannelScoreInfo>() {
			@Override
			protected void onResponse(ApiResponse<ChannelScoreInfo> response) {
				ResponseMessage.show(response);
			}

			@Override
			protected void onSuccess2(ChannelScoreInfo response) {
				// Each success replaces the stored info and rebinds every score view.
				scoreInfo = response;
				bindScore();
			}
		});
		request.perform(refer);
	}

	private void bindScore(){
		if (scoreInfo != null){
			// Medals are only updated when the list is non-empty, so an empty list leaves any
			// previously shown medals in place.
			if (!CollectionUtils.isEmpty(scoreInfo.getMedals())){
				medalLayout.updateMedals(scoreInfo.getMedals());
			}
			scoreView.setText(AppContext.getString(R.string.score_total,scoreInfo.getScore()));
			countView.setText(AppContext.getString(R.string.count_total,scoreInfo.getTracks()));
			messageView.setText(AppContext.getString(R.string.days_total,scoreInfo.getContinue()));
			// Builds an HTML string with the sign_in_allow text, the allowance wrapped in a font
			// tag coloured with the red resource, and count_total formatted with an empty
			// argument. Html.fromHtml turns this into styled text.
			String content = AppContext.getString(R.string.sign_in_allow) + "<body><font color=\"" + AppContext.getColor(R.color.red) + "\">"+ scoreInfo.getAllow() + "</body>" + AppContext.getString(R.string.count_total,"");
			Spanned spanned = android.text.Html.fromHtml(content);
			textView.setText(spanned);

		}
	}

	private void openRule(){
		// Opens nothing while detached, since navigation needs the activity.
		if(getActivity() != null) {
			Bundle extras = new Bundle();
			// Web view options: the rules URL, title shown, reload on resume and a share button.
			extras.putString("web_url",ruleUrl);
			extras.putBoolean("hide_web_title",false);
			extras.putBoolean("resume_reload", true);
			extras.putBoolean("show_share_button", true);

			FragmentUtils.navigateToInNewActivity(getActivity(), new CommonWebViewFragment(), extras);
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public View customViewRight(LayoutInflater inflater, ViewGroup container) {
				View view = inflater.inflate(R.layout.actionbar_text,
						container);
				ActionbarButton button = (ActionbarButton) view
						.findViewById(R.id.actionbar_compose);
				button.setText(R.string.sign_rule);
				button.setEnabled(true);
				// The click is routed to this fragment's onClick, which opens the rules page.
				button.setOnClickListener(ChannelScoreFragment.this);
				return view;

			}

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.channel_score);

			}

		};
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_channel_score;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_compose:
			openRule();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();

		if (arguments != null) {
			refer = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(getLayoutResource(), container,
				false);

		avatarView = (CircleImageView) view.findViewById(R.id.user_avatar);
		usernameView = (TextView) view.findViewById(R.id.username);
		medalLayout = (MedalLayout) view.findViewById(R.id.medal);
		scoreView = (TextView) view.findViewById(R.id.score);
		countView = (TextView) view.findViewById(R.id.count);
		messageView = (TextView) view.findViewById(R.id.message);
		textView = (TextView) view.findViewById(R.id.text);
		backgroundView = (ImageView) view.findViewById(R.id.background);

		// scale the header to the screen width, keeping the configured aspect ratio
		backgroundView.getLayoutParams().height = PapaApplication.getScreenWidth() * AppContext.getInteger(R.integer.score_header_height) /
				AppContext.getInteger(R.integer.score_header_width);

		// With no current user, the avatar and name views keep their layout defaults.
		UserInfo userInfo = AuthHelper.getInstance().getCurrentUser();
		if (userInfo != null){
			avatarView.setUrl(userInfo.avatarLarge());
			usernameView.setText(userInfo.getName());
		}

		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the score after returning from the rules page or
		// another screen.
		loadScore();
	}
}
