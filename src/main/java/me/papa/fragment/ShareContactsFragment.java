/*
 * Lets the user text a post's share link to a phone contact. On creation it reads the post URL,
 * author, no-audio flag and caption from the arguments and parses JSON message templates from
 * preferences. One loader reads the phone's contacts in the background into contactList and the
 * adapter. A second loader filters contactList by the current keyword and replaces the adapter
 * rows. Tapping a contact calls shareClick, which builds the SMS body from the templates and opens
 * the messaging app; a search finds nothing until the full contact load has finished.
 */
package me.papa.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ShareContactsAdapter;
import me.papa.loader.ContactsLoader;
import me.papa.model.AudioInfo;
import me.papa.model.ContactInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.NumberUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class ShareContactsFragment extends BaseContactsListFragment {
    public static final String ARGUMENTS_KEY_POST_URL = "post_url";

    public static final String ARGUMENTS_KEY_AUTHOR = "author";

    private ShareContactsAdapter contactsAdapter;

    private String postUrl;

    private String author;

    /**
     * Selects the no-audio template keys in sendSms; false when the argument is absent.
     */
    private boolean noAudio;

    private String shareCaption;

    /**
     * Full list from the last finished contact query; searchContacts scans only this list, so it
     * stays empty until that query completes.
     */
    private List<ContactInfo> contactList = new ArrayList<ContactInfo>();
    
    /**
     * Template strings keyed by name, parsed from preferences; each pattern takes the nickname
     * and, for caption keys, the caption as format arguments.
     */
    public Map<String, String> template = new HashMap<String, String>();
 	
    /**
     * Returns null for both a missing key and an empty value, so callers can fall back with a
     * single null check.
     */
    private String getTemplateValue(String key) {
        if(template != null && !TextUtils.isEmpty(template.get(key))) {
            return template.get(key);
        }
        return null;
    }
    
    /**
     * Replaces template only when parsing succeeds; a blank preference or a parse error keeps the
     * current map, initially empty, and sendSms then falls back to the bare URL.
     */
    private void loadTemplate() {
        String templates = Preferences.getInstance().getTemplate();
        if(!TextUtils.isEmpty(templates)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                template = mapper.readValue(templates, Map.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the contact loader's background thread. Any exception ends the scan early and
     * returns the contacts gathered so far, possibly none.
     */
    private List<ContactInfo> readContacts() {
        List<ContactInfo> list = new ArrayList<ContactInfo>();
        // keyed by number so each number is listed once
        LinkedHashMap<String, ContactInfo> contactMap = new LinkedHashMap<String, ContactInfo>();
        try {
            Cursor cursor = null;
            cursor = AppContext.getContext().getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns are read by position in the projection: 0 number, 1 display name, 2
                    // id (used for both id and contactId), 3 photo id.
                    String phoneNumber = NumberUtils.getPhoneNumbers(cursor.getString(0));
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        // drop the country code prefix
                        if(phoneNumber.startsWith("86")) {
                            phoneNumber = phoneNumber.substring(2);
                        }
                        ContactInfo contact = new ContactInfo();
                        contact.setPhoneNumber(phoneNumber);
                        contact.setDisplayName(cursor.getString(1));
                        contact.setId(Long.toString(cursor.getLong(2)));
                        contact.setContactId(cursor.getLong(2));
                        contact.setPhotoId(cursor.getLong(3));
                        // A repeated number replaces the earlier contact's value but keeps its
                        // first position in the map, so the last row for a number wins.
                        contactMap.put(phoneNumber, contact);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!CollectionUtils.isEmpty(contactMap)) {
            for (Map.Entry<String, ContactInfo> entry : contactMap.entrySet()) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    @SuppressLint("DefaultLocale")
	private List<ContactInfo> searchContacts() {
        List<ContactInfo> resultContactList = new ArrayList<ContactInfo>();
        // Runs on the search loader's thread and keeps contactList order in the result.
        for (ContactInfo contact : contactList) {
        	ContactInfo copy = new ContactInfo();
        	
        	boolean b = false;
        	// single-byte keyword: match number prefix or pinyin, otherwise match names directly
        	if (getKeyWord().length() == getKeyWord().getBytes().length) {
	    		// The byte-length test passes when every character encodes to one byte in the
	    		// default charset, e.g. "138" or "zh". Such a keyword hits on a number prefix, or
	    		// through Utils.hasPinyinResult on either name.
	    		if(!TextUtils.isEmpty(contact.getPhoneNumber()) && contact.getPhoneNumber().startsWith(getKeyWord())) {
	    			b = true;
	    		} else if(Utils.hasPinyinResult(contact.getDisplayName(), getKeyWord())) {
	    			b = true;
	    		} else if(Utils.hasPinyinResult(contact.getPhoneName(), getKeyWord())) {
	    			b = true;
	    		} 
	    	} else {
				// A keyword with multi-byte characters must appear, ignoring case, inside the
				// display name or the phone name; empty names are skipped.
				if(!TextUtils.isEmpty(contact.getDisplayName()) && contact.getDisplayName().toLowerCase().contains(getKeyWord().toLowerCase())) {
					b = true;
				} else if(!TextUtils.isEmpty(contact.getPhoneName()) && contact.getPhoneName().toLowerCase().contains(getKeyWord().toLowerCase())) {
					b = true;
				}
	    	}
        	
        	if(b) {
        		copy.setDisplayName(contact.getDisplayName());
        		copy.setId(contact.getId());
        		copy.setPhoneNumber(contact.getPhoneNumber());
        		resultContactList.add(contact);
        	}
        }
        Log.d(TAG, "resultContactList.size()"+resultContactList.size());
        return resultContactList;
    }

	@Override
	protected void refreshList() {
		// Reattaches the shared adapter and shows the no-contacts text when it has no rows.
		if(refreshListView != null) {
			refreshListView.getRefreshableView().setAdapter(getContactsAdapter());
	    }
		if(getContactsAdapter().getCount() == 0) {
			emptyView.setText(R.string.no_contacts);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onEmptyAction() {

	}

    protected void sendSms(String number, String shareUrl, String nickName) {
    	GatherUtil.saveCountLog(202);
        Uri uri = Uri.parse("smsto:" + number);
        // Without audio, a caption plus a "share.mobile.caption.noaudio" template formats
        // (nickName, caption). Otherwise a "share.mobile.noaudio" template formats only nickName,
        // and with neither the body is just the URL; with audio the same chain uses
        // "share.mobile.caption" and "share.mobile". Example: the pattern "%s shared %s: ", nick
        // "Ann", caption "hi" and URL "u" give "Ann shared hi: u".
        String smsBody = noAudio ? shareCaption != null && getTemplateValue("share.mobile.caption.noaudio") != null ? String.format(getTemplateValue("share.mobile.caption.noaudio"), nickName, shareCaption) + shareUrl : getTemplateValue("share.mobile.noaudio") != null ? String
                .format(getTemplateValue("share.mobile.noaudio"), nickName) + shareUrl : shareUrl : shareCaption != null && getTemplateValue("share.mobile.caption") != null ? String.format(
                getTemplateValue("share.mobile.caption"), nickName, shareCaption) + shareUrl : getTemplateValue("share.mobile") != null ? String.format(getTemplateValue("share.mobile"), nickName) + shareUrl : shareUrl;
        // If no activity can handle the smsto intent, a short toast is shown instead.
        try {
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", smsBody);
			startActivity(intent);
		} catch (Exception e) {
			Toaster.toastShort(R.string.sms_not_supported);
		    e.printStackTrace();
		}
    }

	@Override
	protected void constructAndPerformRequest(boolean refresh, boolean loadMore) {

	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public String getTitle() {
				return getString(R.string.share_contacts);
			}

			@Override
			public boolean showBackButton() {
				return Boolean.TRUE;
			}

		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getContactsAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// deliverOnly false makes the contact loader show a loading dialog while the query runs.
		Bundle bundle = new Bundle();
		bundle.putBoolean("deliverOnly", false);
		getActivity().getSupportLoaderManager().restartLoader(R.id.contact_query, bundle, new ContactLoaderCallbacks());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle configArgs = getArguments();
		if (configArgs != null) {
			postUrl = configArgs.getString(ARGUMENTS_KEY_POST_URL);
			author = configArgs.getString(ARGUMENTS_KEY_AUTHOR);
			// A missing flag reads as false, and missing strings read as null; a null caption
			// skips the caption templates.
			noAudio = configArgs.getBoolean("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_POST_NO_AUDIO");
			shareCaption = configArgs.getString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_SHARE_CAPITON");
		}
		loadTemplate();
	}

	@Override
	protected void startSearch() {
		// The keyword is set before the restart because the search loader reads getKeyWord on its
		// background thread.
		setKeyWord(searchText.getText().toString());
		Bundle bundle = new Bundle();
		bundle.putBoolean("deliverOnly", false);
		getActivity().getSupportLoaderManager().restartLoader(R.id.contact_search, bundle, new SearchLoaderCallbacks());
	}

	@Override
	public void refreshView(AudioInfo audioInfo) {
		// Redraws only while the fragment is resumed.
		if (isResumed() && getContactsAdapter() != null) {
			getContactsAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Lazily creates the one adapter shared by both loaders, the list view and getAdapter.
	 */
	protected ShareContactsAdapter getContactsAdapter() {
		if (contactsAdapter == null) {
			contactsAdapter = new ShareContactsAdapter(this, getActivity());
		}
		return contactsAdapter;
	}
	
	/**
	 * Sends to the number stored by readContacts, with the post URL and author taken from the
	 * arguments in onCreate.
	 */
	public void shareClick(ContactInfo contact) {
	    sendSms(contact.getPhoneNumber(), postUrl, author);
	}
    
	@Override
	protected void startLoaders() {
	    // Null args mean neither loader shows the dialog or calls setDeliverOnly. initLoader
	    // reuses an existing contact query, while the search loader is always restarted.
	    if (getActivity() != null) {
	        getActivity().getSupportLoaderManager().initLoader(R.id.contact_query, null, new ContactLoaderCallbacks());
	        getActivity().getSupportLoaderManager().restartLoader(R.id.contact_search, null, new SearchLoaderCallbacks());
	    }
	}
	
    private class ContactLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
        	ContactsLoader loader = new ContactsLoader(getActivity()) {

				@Override
				public List<ContactInfo> loadInBackground() {
					return readContacts();
				}
        		
        	};
            // Only a bundle with deliverOnly false shows the dialog. Its back action destroys this
            // loader, so no result is delivered, and then leaves the screen.
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
                LoadingDialogFragment.newInstance(R.string.read_contacts_loading).setLoadingBackListener(new LoadingDialogFragment.LoadingBackListener() {
					
					@Override
					public void onClick() {
						getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
						getActivity().onBackPressed();
					}
				}).showLoading(getFragmentManager(), TAG);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> result) {
            if (getActivity() != null) {
                // Destroying the loader after delivery makes the next initLoader or restartLoader
                // run a fresh query instead of redelivering this result.
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
                getContactsAdapter().clearIteam();
                getContactsAdapter().addItem(result);
                getContactsAdapter().notifyDataSetChanged();
                setNeedLoadMore(false);
                refreshListView.showLoadMoreView(isNeedLoadMore());
                // Kept for searchContacts, which filters this list rather than querying the
                // provider again.
                contactList = result;
                if(getContactsAdapter().getCount() == 0) {
                	emptyView.setText(R.string.no_contacts);
                	emptyView.setVisibility(View.VISIBLE);
                } else {
                	emptyView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {

        }

    }
    
    private class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ContactInfo>> {

        @Override
        public Loader<List<ContactInfo>> onCreateLoader(int id, Bundle args) {
        	ContactsLoader loader = new ContactsLoader(getActivity()) {

				@Override
				public List<ContactInfo> loadInBackground() {
					return searchContacts();
				}
        		
        	};
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ContactInfo>> loader, List<ContactInfo> result) {
            if (getActivity() != null) {
                // Mirrors the contact callback but leaves contactList untouched, so every search
                // filters the full list and not an earlier search result.
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                LoadingDialogFragment.dismissLoading(getFragmentManager(), TAG);
                getContactsAdapter().clearIteam();
                getContactsAdapter().addItem(result);
                getContactsAdapter().notifyDataSetChanged();
                if(getContactsAdapter().getCount() == 0) {
                	emptyView.setText(R.string.no_search_result);
                	emptyView.setVisibility(View.VISIBLE);
                } else {
                	emptyView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ContactInfo>> loader) {
            // Empties the adapter when this loader's data is reset.
            getContactsAdapter().clearIteam();
        }

    }
    
}
