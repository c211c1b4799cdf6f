/*
 * Lists the signed-in user's conversations, loaded by a support-library loader whose results
 * replace the adapter's contents, start avatar downloads for the rows and post a handler message
 * that shows or hides the empty-list text. A tap opens ConversationActivity for that peer. A long
 * press offers one delete action that removes the conversation from the data store and restarts
 * the loader. While the screen is resumed, a broadcast receiver for the conversation update action
 * reloads the list. The delete action and the receiver can reload only after onCreateLoader has
 * stored the loader in conversationLoader.
 */
package fm.xiami.curadio.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.adapter.ConversationAdapter;
import fm.xiami.curadio.data.model.Conversation;
import fm.xiami.curadio.loader.ConversationLoader;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.util.NotificationsUtil;

import java.sql.SQLException;
import java.util.List;

public class ConversationListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Conversation>>{
	/**
	 * The only message code the handler acts on; other codes fall through to default and do
	 * nothing.
	 */
	private static final int MSG_UPDATE_NOCONVERSATION = 1;
	TextView textNoConversation;
	ListView conversationList;
	ConversationAdapter mAdapter;
	RadioApplication mApp;
	ConversationLoader conversationLoader;
	ImageUtil.DownloadImageForAdapterViewTask loadImgTask;
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_NOCONVERSATION:
				// Decides from what the adapter holds when the message is handled: zero rows shows
				// the empty text, one or more hides it.
				if (mAdapter.getCount() > 0)
					textNoConversation.setVisibility(View.GONE);
				else
					textNoConversation.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversations);
		mApp = (RadioApplication) getApplicationContext();
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });
		
		textNoConversation = (TextView) findViewById(R.id.txt_no_conversation);
		
		conversationList = (ListView) findViewById(R.id.list);
		mAdapter = new ConversationAdapter(this);
		conversationList.setAdapter(mAdapter);
		
		conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Conversation con = (Conversation) mAdapter.getItem(position);
				Intent intent = new Intent(ConversationListActivity.this,
						ConversationActivity.class);
				// The peer's id, phone number and name travel as string-keyed extras, so these
				// keys must match what the receiving screen reads.
				intent.putExtra("withUser", con.getWithUser());
				intent.putExtra("withUserTel", con.getWithUserTel());
				intent.putExtra("withUserName", con.getWithUserName());
				startActivity(intent);
			}
		});
		
		conversationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press at a position past the adapter's count opens no dialog, but it
				// still returns true below.
				if (position < mAdapter.getCount()) {
					final Conversation conversation = (Conversation) mAdapter.getItem(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(ConversationListActivity.this);
					builder.setTitle("操作");
					String[] items = new String[] { "删除" };
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								try {
									// The row is deleted by the current user id and the peer's
									// phone number, not by the peer's id.
									mApp.getDataStore().deleteConversation(
											mApp.getUserId(),
											conversation.getWithUserTel());
									// Restarting the loader re-queries the store, and the
									// refreshed list arrives through onLoadFinished; a
									// SQLException skips this and shows a retry toast instead.
									if (conversationLoader != null)
										conversationLoader.startLoading();
								} catch (SQLException e) {
									NotificationsUtil.ToastShort(ConversationListActivity.this, "删除失败，请重试");
									e.printStackTrace();
								}
								break;

							default:
								break;
							}
						}
					});
					builder.create().show();
				}
				// Consumed, so the press does not also open the conversation.
				return true;
			}
		});
		// Loader id 0 is the only loader here; initLoader calls onCreateLoader only when no loader
		// with that id exists yet.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so the pair stays balanced and
		// updates are heard only while the screen is in front.
		registerReceiver(mReceiver, new IntentFilter("com.xiami.conversation_update"));
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		super.onBackPressed();
	}

	@Override
	public Loader<List<Conversation>> onCreateLoader(int id, Bundle args) {
		// Kept in a field so the delete action and the broadcast receiver can restart this same
		// loader.
		conversationLoader = new ConversationLoader(this);
		return conversationLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Conversation>> loader, List<Conversation> conversations) {
		mAdapter.replace(conversations);
		// The task handle is stored, and the images are fetched for the same list just placed in
		// the adapter.
		loadImgTask = mApp.getImageUtil().downloadImageForAdapterView(conversationList, conversations);
		// The visibility check runs once the message is handled, which is after the adapter has
		// been given the new list.
		mHandler.sendEmptyMessage(MSG_UPDATE_NOCONVERSATION);
	}

	@Override
	public void onLoaderReset(Loader<List<Conversation>> loader) {
		// Called when the loader's data is about to become invalid, so the adapter must stop
		// holding the old list.
		mAdapter.replace(null);
	}

    BroadcastReceiver mReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            if (intent.getAction().equals("com.xiami.conversation_update")) {
                if (conversationLoader != null) {
                    // Resetting first makes the following startLoading begin a fresh load instead
                    // of resuming the loader's earlier state.
                    conversationLoader.reset();
                    conversationLoader.startLoading();
                }
                // This check sees the adapter before the reloaded data arrives; onLoadFinished
                // posts the same message again when it does.
                mHandler.sendEmptyMessage(MSG_UPDATE_NOCONVERSATION);
            }
        }  
    };  
}
