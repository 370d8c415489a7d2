/*
 * Lets the user pick one or more people from a list loaded over Http, then returns the picks
 * through a static Listener that a startActivity method stores before launch. onCreate reads the
 * intent extras, wires row clicks and the FilterView, and requests the list. Its success callback
 * turns each returned object into a ListItem, then preselects entries named in the selected array
 * or, when that array is null or empty, those flagged auto. In multi-select mode, addSelected and
 * removeSelected keep each item's selected flag in step with a head view in selectedList. The tags
 * of those head views are what getSelectPeople and ok read back.
 */
package com.obratra.app.comp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView.ListItem;
import com.valretro.juicer.view.JRoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectPeopleActivity extends BaseActivity{

	
	/**
	 * Receives the chosen people: the single-choice tap and search pass a one-element list, while
	 * ok passes every selected person and skips the call when none are chosen.
	 */
	public static interface Listener{
		public void onSelected(List<PeopleItem> result);
	}
	
	
	/*-------------------------------------------------------------------------<-Activity Factory->---------------------------------------------------------------------------*/
	
	private static Listener listener;
	
	/**
	 * 
	 * @param context
	 * @param loadFn
	 * @param params
	 * @param single
	 * @param autoselected
	 * @param selecteds
	 * @param filterSelf
	 * @param listener
	 */
	public static void startActivity(Context context, String loadFn, JSONObject params, boolean single, boolean autoselected, String[] selecteds, boolean filterSelf, Listener listener){
		// The listener is kept in a static field because an object callback cannot travel inside
		// the Intent; a later launch overwrites it, so only the most recent caller is notified.
		SelectPeopleActivity.listener = listener;
		Intent intent = new Intent(context, SelectPeopleActivity.class);
		intent.putExtra("api", loadFn);
		intent.putExtra("filterSelf", filterSelf);
		if(params != null){
			// Params travel as a JSON string, and onCreate turns them back into an object with
			// JSON.parseObject.
			intent.putExtra("param", params.toJSONString());
		}
		intent.putExtra("single", single);
		intent.putExtra("autoselect", autoselected);
		if (selecteds != null) {
			// Each entry is compared with an item's selectInfo once the list has loaded, and each
			// match is preselected.
			intent.putExtra("selected", selecteds);
		}
		context.startActivity(intent);
	}

	/**
	 * 
	 * @param context
	 * @param loadFn
	 * @param params
	 * @param single
	 * @param search
	 * @param listener
	 */
	public static void startActivity(Context context, String loadFn, JSONObject params, boolean single, boolean search, Listener listener){
		SelectPeopleActivity.listener = listener;
		Intent intent = new Intent(context, SelectPeopleActivity.class);
		intent.putExtra("api", loadFn);
		if(params != null){
			intent.putExtra("param", params.toJSONString());
		}
		// This overload always hides the current user and never preselects, because the selected
		// extra is not set and autoselect stays at its false default.
		intent.putExtra("filterSelf", true);
		intent.putExtra("single", single);
		// Search only controls whether the search button shows; it does not change the request.
		intent.putExtra("search", search);
		context.startActivity(intent);
	}

	
	/**
	 * 快速方式
	 * @param context
	 * @param single
	 * @param listener
	 */
	public static void startActivity(Context context, boolean single, Listener listener){
		// With no api extra, onCreate falls back to the friend list endpoint with no parameters,
		// and filterSelf keeps its true default.
		SelectPeopleActivity.listener = listener;
		Intent intent = new Intent(context, SelectPeopleActivity.class);
		intent.putExtra("single", single);
		intent.putExtra("autoselect", false);
		context.startActivity(intent);
	}
	
	/*-------------------------------------------------------------------------<-Fields->---------------------------------------------------------------------------*/
	
	private TextView ok;
	
	private ImageView searchBtn;
	
	/**
	 * 是否可以搜索
	 */
	private boolean search;
	
	/**
	 * 自动选择用户
	 */
	private boolean autoselect;
	
	/**
	 * 是否过滤自己
	 */
	private boolean filterSelf = true;
	
	/**
	 * 已选择的用户
	 */
	private String[] selected;
	
	/**
	 * 是否单选
	 */
	private boolean single;
	
	/**
	 * 网络请求参数
	 */
	private JSONObject params;
	
	/**
	 * 网络请求Function
	 */
	private String api; 
	
	/**
	 * Shown only when the response has a non-empty filterArray; a filter change re-filters
	 * userList locally and sends no new request.
	 */
	private FilterView filterView;
	
	/**
	 * The signed-in user's id; when filterSelf is set, it is compared with each entry's userId so
	 * that user is skipped.
	 */
	private long userId;
	
	/**
	 * The raw response list, handed whole to SearchPeopleActivity; it stays null until a load
	 * succeeds, so search does nothing before then.
	 */
	private JSONArray userData;
	/**
	 * Every parsed item left after self-filtering, kept apart from what the list shows so each
	 * filter change starts again from the full set.
	 */
	private List<ListItem> userList;
	
	/**
	 * 人员列表
	 */
	private JIndexListView list;

	/**
	 * 右边选中的人员布局
	 */
	private LinearLayout selectedList;
	
	
	
	@SuppressLint("Override")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_select_people);

		this.api = this.getIntent().getStringExtra("api");
		// A missing extra means single choice.
		this.single = this.getIntent().getBooleanExtra("single", true);
		
		this.search = this.getIntent().getBooleanExtra("search", false);
		
		this.autoselect = this.getIntent().getBooleanExtra("autoselect", false);
		
		this.filterSelf = this.getIntent().getBooleanExtra("filterSelf", true);
		
		this.selected = this.getIntent().getStringArrayExtra("selected");
		
		// Only a missing api selects the friend list; a param extra read below still replaces
		// params in that case.
		if(this.api == null){
			this.api = "/user/friend/list/v1";
			this.params = null;
		}
		
		String paramMap = this.getIntent().getStringExtra("param");
		if(paramMap != null){
			this.params = JSON.parseObject(paramMap);
		}
		
		this.ok = this.getView(R.id.ok, TextView.class);
		this.searchBtn = this.getView(R.id.search, ImageView.class);
		
		this.userId = UserService.getUid(this);
		
		this.list = this.getView(R.id.list, JIndexListView.class);
		this.list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {

            @SuppressLint({ "Override", "NewApi" })
            @Override
            public void onItemClick(View view, int position, final ListItem listItem) {
            	
	           	// Single mode builds the result straight from the tapped row and finishes before
	           	// notifying, so the row's selected flag is never set.
	           	if(SelectPeopleActivity.this.single){
	           		
	           		PeopleItem people = new PeopleItem();
	                people.userId = listItem.viewData.getLongValue("userId");
					people.head = listItem.viewData.getString("smallHeadUrl");
					people.name = listItem.viewData.getString("nickName");
					people.mobile = listItem.viewData.getString("mobile");
					people.remindName = listItem.viewData.getString("remindName");
					people.selectInfo = listItem.viewData.getString("selectInfo");
					
					List<PeopleItem> data = new LinkedList<PeopleItem>();
					data.add(people);
					
					SelectPeopleActivity.this.finish();
					
					SelectPeopleActivity.listener.onSelected(data);
	           	}else{
	           		// The selected flag in viewData toggles membership, so a second tap on a
	           		// chosen row deselects it.
	           		if(listItem.viewData.getBooleanValue("selected")){
	           			SelectPeopleActivity.this.removeSelected(listItem);
	           		}else{
		           		SelectPeopleActivity.this.addSelected(listItem);
		           		//头像动画
		        		final ImageView measure = (ImageView) view.findViewById(R.id.head);
		        		
		            	// A copy of the row's head is laid over the decor view at the same screen
		            	// spot, so it can fly toward the strip while the row stays put.
		            	final JRoundedImageView img = new JRoundedImageView(SelectPeopleActivity.this);
		            	img.setImageDrawable(measure.getDrawable());
		            	
		            	Rect rect = new Rect();
		            	measure.getGlobalVisibleRect(rect);
		            	
		            	// getGlobalVisibleRect gives window coordinates, which become the copy's
		            	// margins inside the decor view.
		            	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
		            	params.leftMargin = rect.left;
		            	params.topMargin = rect.top;
		            	
		            	img.setLayoutParams(params);
		            	((ViewGroup)SelectPeopleActivity.this.getWindow().getDecorView()).addView(img);
		            	
		            	//准备动画
		            	float screenWidth = ScreenUtil.getScreenSize(SelectPeopleActivity.this)[0];
		            	float screenHeight = ScreenUtil.getScreenSize(SelectPeopleActivity.this)[1] - ScreenUtil.getNavigationBarHeight(SelectPeopleActivity.this);
		            	
		            	// RELATIVE_TO_PARENT values are fractions of the parent, so pixel offsets
		            	// are divided by the screen size. Example: width 1080 and a 100-wide head
		            	// at left 40 give x = (540 - 50 - 40) / 1080 ≈ 0.417, which centres it; y
		            	// moves its bottom edge to the screen bottom.
		            	float x = (screenWidth / 2 - rect.width() / 2f - rect.left) / screenWidth;
		            	float y = (screenHeight - rect.top - rect.height()) / screenHeight;
		            	
		            	TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, x, TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, y);
		            	animation.setDuration(400);
		            	// Fill-after holds the copy at its end point until onAnimationEnd takes it
		            	// out of the decor view.
		            	animation.setFillAfter(true);
		            	animation.setInterpolator(new DecelerateInterpolator());
		            	animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								((ViewGroup)SelectPeopleActivity.this.getWindow().getDecorView()).removeView(img);
							}
						});
		            	img.startAnimation(animation);
	           		}
	           }	
            }
        });
		
		this.filterView = this.getView(R.id.filter, FilterView.class);
		
		
		this.filterView.setOnFilterChangeListener(new FilterView.OnFilterChangeListener() {
			
			@Override
			public void onChange(Map<String, String[]> filters) {
				List<ListItem> matchItems = new LinkedList<ListItem>();
				
				//开始匹配项目--------------------------------------------------------------------------
				for(ListItem item : userList){
					boolean isMatch = true;
					Iterator<String> ite = filters.keySet().iterator();
					while(ite.hasNext()){
						String key = ite.next();
						String userValue = String.valueOf(item.viewData.get(key));
						
						//条件没有参数时不限制
						if(filters.get(key).length == 0){
							continue;
						}
						//这里是条件的匹配，比如学校，部门等等
						boolean found = false;
						for(String data : filters.get(key)){
							if(userValue.equals(data)){
								found = true;
								break;
							}
						}
						//如果条件有一个不匹配，就跳过这条记录
						if(!found){
							isMatch = false;
							break;
						}
					}
					//所有条件都匹配，加入列表
					if(isMatch){
						matchItems.add(item);
					}
				}
				
				// Matches replace the rows on display, grouped by the letter field; selections
				// stay in selectedList.
				SelectPeopleActivity.this.list.setListData(matchItems, "letter");
			}
		});
		
		this.selectedList = this.getView(R.id.selectedList, LinearLayout.class);

		// Select-all exists only in multi-select mode.
		this.getView(R.id.all).setVisibility(this.single ? View.GONE : View.VISIBLE);
		
		
		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(this, this.api, this.params, config, new Response() {
			
			@Override
			public void onSuccess(JSONObject result, String msg) {
				JSONArray filters = result.getJSONArray("filterArray");
				// A missing or empty filterArray hides the filter bar completely.
				if(filters != null && !filters.isEmpty()){
					SelectPeopleActivity.this.filterView.setValue(filters);
					SelectPeopleActivity.this.filterView.setVisibility(View.VISIBLE);
				}else{
					SelectPeopleActivity.this.filterView.setVisibility(View.GONE);
				}
				
				JSONArray data = result.getJSONArray("list");
				
				SelectPeopleActivity.this.userData = data;
				
				SelectPeopleActivity.this.userList = new ArrayList<ListItem>(data.size());
				
				for(int i = 0 ; i < data.size(); i++){
					JSONObject friend = data.getJSONObject(i);
					// The inverse of single is written into every entry, including one skipped by
					// the self check below.
					friend.put("mul", !SelectPeopleActivity.this.single);
					
					if(SelectPeopleActivity.this.filterSelf){
						if(friend.getLongValue("userId") == SelectPeopleActivity.this.userId){
							continue;
						}
					}
					
					
					// The friend endpoint identifies people by friendId, so it is copied into
					// userId, which the selection code reads; other endpoints keep their userId,
					// rewritten as a long.
					if(SelectPeopleActivity.this.api.equals("/user/friend/list/v1")){
						friend.put("userId", friend.getLongValue("friendId"));
					}else{
						friend.put("userId", friend.getLongValue("userId"));
					}
					
					
					SelectPeopleActivity.this.userList.add(SelectPeopleActivity.this.list.parse(friend, R.layout.common_select_people_item));
				}

	            SelectPeopleActivity.this.list.setListData(SelectPeopleActivity.this.userList, "letter");
	            
	            
	            
	            // This runs after setListData so it walks the adapter's items; a non-empty
	            // selected array wins, and autoselect is checked only when the array is null or
	            // empty.
	            if(SelectPeopleActivity.this.selected != null && SelectPeopleActivity.this.selected.length > 0){
		            for(int i = 0; i < SelectPeopleActivity.this.selected.length; i++){
		            	for(ListItem listItem : SelectPeopleActivity.this.list.getAdapter().getData()){
		            		if(SelectPeopleActivity.this.selected[i].equals(listItem.viewData.getString("selectInfo"))){
		            			SelectPeopleActivity.this.addSelected(listItem);
		            		}
		            	}
		            }
	            }else{
		            if(SelectPeopleActivity.this.autoselect){
		            	for(ListItem listItem : SelectPeopleActivity.this.list.getAdapter().getData()){
		            		if(listItem.viewData.getBooleanValue("auto")){
		            			SelectPeopleActivity.this.addSelected(listItem);
		            		}
		            	}
		            }
	            }
	            
				
			}
		});
		
		if(this.search){
			this.searchBtn.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/*-------------------------------------------------------------------------<-bind->---------------------------------------------------------------------------*/
	
	public void all(View view){
		
		TextView allBtn = (TextView) view;
		
		boolean isAll = false;
		
		// The button's label holds its state: 全选 selects every item and switches the label to 反选,
		// while any other label clears them all.
		if(allBtn.getText().toString().equals("全选")){
			isAll = true;
			allBtn.setText("反选");
		}else{
			allBtn.setText("全选");
		}
		
		// The strip is emptied first so that selecting all does not add a second head for people
		// already chosen.
		this.getView(R.id.selectedList, LinearLayout.class).removeAllViews();
		
		for(ListItem listItem : this.list.getSourceItems()){
			
			if(isAll){
				this.addSelected(listItem);
			}else{
				this.removeSelected(listItem);
			}
		}
		
		// Needed when there are no source items, because then neither helper runs and refreshes
		// the toolbar.
		refreshToolbar();
	}
	
	/**
	 * 刷新工具栏布局
	 */
	private void refreshToolbar(){
		
		// Everything is derived from the strip's child count; the scroll holding the strip hides
		// when it is empty.
		int count = this.selectedList.getChildCount();

		this.getView(R.id.selectedListScroll).setVisibility(count == 0 ? View.GONE: View.VISIBLE);
		
		// The all button sits 14dp from the bottom when nothing is selected and 100dp when
		// something is.
		int paddingBottom = this.selectedList.getChildCount() == 0 ? 14 : 100;
		
		RelativeLayout.LayoutParams allParams = (RelativeLayout.LayoutParams) this.getView(R.id.all, TextView.class).getLayoutParams();
		allParams.setMargins(0, 0 , PixUtil.dip2px(this, 14), PixUtil.dip2px(this, paddingBottom));
		this.getView(R.id.all, TextView.class).setLayoutParams(allParams);
		
		// Example: three heads give the label 确定 (3) and hide search; with none, ok hides and
		// search returns only if it was enabled.
		int selectPeopleCount = this.getSelectPeople().size();
		
		if(selectPeopleCount > 0){
			this.ok.setText("确定 (" + selectPeopleCount + ")" );
			this.ok.setVisibility(View.VISIBLE);
			//改变搜索按钮
			this.searchBtn.setVisibility(View.GONE);
		}else{
			this.ok.setText("确定");
			this.ok.setVisibility(View.GONE);
			if(this.search){
				this.searchBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 确定
	 * @param view
	 */
	public void ok(View view){
		List<PeopleItem> result = this.getSelectPeople();
		
		// Finishes first, then notifies only if something is picked, so confirming an empty choice
		// closes with no callback.
		this.finish();
		
		if(result.size() > 0){
			listener.onSelected(result);
		}
	}
	
	public void search(View view){
		if(this.userData != null){
			// The search screen's single pick is wrapped in a one-element list for the same
			// listener, and this picker then closes too.
			SearchPeopleActivity.startActivity(this, this.userData, new SearchPeopleActivity.Listener() {
				@Override
				public void onSelected(PeopleItem result) {
					List<PeopleItem> data = new ArrayList<SelectPeopleActivity.PeopleItem>(1);
					data.add(result);
					listener.onSelected(data);
					SelectPeopleActivity.this.finish();
				}
			});
		}
	}
	
	/**
	 * 获取已选人员信息
	 * @return
	 */
	public List<PeopleItem> getSelectPeople(){
		List<PeopleItem> list =  new LinkedList<PeopleItem>();;
		// People are built in the strip's child order, which is the order of selection, from the
		// ListItem tagged on each head.
		for(int i = 0; i < this.selectedList.getChildCount(); i++){
			ListItem item = (ListItem) this.selectedList.getChildAt(i).getTag();
			
			PeopleItem people = new PeopleItem();
			people.userId = item.viewData.getLongValue("userId");
			people.head = item.viewData.getString("smallHeadUrl");
			people.name = item.viewData.getString("nickName");
			people.remindName = item.viewData.getString("remindName");
			people.mobile = item.viewData.getString("mobile");
			people.selectInfo = item.viewData.getString("selectInfo");
			
			list.add(people);
		}
		return list;
	}
	
	/**
	 * 从已选中移除
	 * @param item
	 */
	public void removeSelected(ListItem item){
		// Clears the flag and redraws the list, then drops the head whose tag is this very item,
		// compared by reference.
		item.viewData.put("selected", false);
		this.list.getAdapter().notifyDataSetChanged();
		
		for(int i = 0; i < this.selectedList.getChildCount(); i++){
			ListItem old = (ListItem) this.selectedList.getChildAt(i).getTag();
			if(old == item){
				this.selectedList.removeViewAt(i);
			}
		}
		
		this.refreshToolbar();
	}
	
	/**
	 * 添加到已选中
	 * @param item
	 */
	public void addSelected(final ListItem item){
		// Marks the item and redraws the list before adding its head, so the row's state and the
		// strip change together.
		item.viewData.put("selected", true);
		this.list.getAdapter().notifyDataSetChanged();
		
		//myHead
		View myHead = LayoutInflater.from(this).inflate(R.layout.common_select_people_selected, null);
		// The tag ties the head back to its item; getSelectPeople, removeSelected and the click
		// below all rely on it.
		myHead.setTag(item);
		Glide.with(getApplicationContext()).load(item.viewData.getString("smallHeadUrl")).into((ImageView) myHead.findViewById(R.id.head));
		
		int width = PixUtil.dip2px(SelectPeopleActivity.this, 54);
		int height = PixUtil.dip2px(SelectPeopleActivity.this, 50);
		
		// Each head is added at a fixed 54 by 50 dp, after any heads already in the strip.
		this.selectedList.addView(myHead, width, height);
		
		myHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View myHead) {
				ListItem removeItem = (ListItem) myHead.getTag();
				SelectPeopleActivity.this.removeSelected(removeItem);
			}
		});
		
		this.refreshToolbar();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is cleared only when finishing, so a recreation such as a rotation keeps it
		// for the new instance.
		if (isFinishing()) {
			SelectPeopleActivity.listener = null;
		}
	}
	
	
	/**
	 * A plain carrier for one chosen person, copied from the viewData keys userId, smallHeadUrl,
	 * nickName, remindName, mobile and selectInfo.
	 */
	public static class PeopleItem{

		/**
		 * 用户
		 */
		public long userId;
		/**
		 * 头像
		 */
		public String head;
		/**
		 * 昵称
		 */
		public String name;
		/**
		 * 备注
		 */
		public String remindName;
		/**
		 * 手机号
		 */
		public String mobile;
		
		/**
		 * 选择附加信息
		 */
		public String selectInfo;
	}
	
	public void setFilterSelf(boolean isShow) {
		
	}

}
