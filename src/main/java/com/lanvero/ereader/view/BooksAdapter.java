/*
 * Shows a list of book maps as rows of R.layout.list_item and reports row actions to the owning
 * activity through a Handler. getView reuses rows through a view holder and fills them from fixed
 * map keys. Each row either opens its book on click and shows reading progress, or shows an
 * options button that toggles the delete button. A sideways fling also reveals the delete button.
 * Delete and open clicks post LIST_OPT_DELETE or LIST_OPT_OPEN messages that carry the book id.
 * The adapter keeps the caller's list object itself, so removeItem changes that list as well.
 */
package com.lanvero.ereader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvero.ereader.BooksListActivity;
import com.lanvero.ereader.R;
import com.lanvero.ereader.utils.Contants;

import java.util.ArrayList;
import java.util.HashMap;

public class BooksAdapter extends BaseAdapter {
	
	private BooksListActivity mContext;
	
	// 图书列表数据
    private ArrayList<HashMap<String, Object>> bookList;
    private LayoutInflater mInflater;
    private String TAG;
    /**
     * Holds the holder of the row bound most recently; the listeners read only its view ids, which
     * are the same for every row inflated from the same layout.
     */
    private BooksListViewHolder holder;
    
    private Handler handler;

    private GestureDetector gestureDetector;
    
    private String[] keyString;
	private int[] valueViewID;
	/**
	 * The to array must hold at least nine view ids in the order getView reads them: id, cover,
	 * name, author, publisher, progress bar, progress text, delete button, options button.
	 */
	public BooksAdapter(Context c, ArrayList<HashMap<String, Object>> list, int resource, String[] from, int[] to, Handler handler) {
		this.handler  = handler;
		this.bookList = list;
		// The context is cast to BooksListActivity, so passing any other Context throws
		// ClassCastException.
		this.mContext = (BooksListActivity) c;
		TAG = mContext.TAG;
		//获取对象
		this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    gestureDetector = new GestureDetector(new  GestureDetector.OnGestureListener(){
	    	// A fling counts when the finger travels more than 100 pixels horizontally at over 50
	    	// pixels per second; for example, moving from x=300 to x=150 is a left swipe if the
	    	// horizontal speed is above 50.
	    	private  final int SWIPE_MIN_DISTANCE = 100 ; 
	    	private  final int SWIPE_THRESHOLD_VELOCITY = 50 ; 
	    	
					@Override  
					public  boolean  onFling(MotionEvent e1, MotionEvent e2, 
							float  velocityX, float  velocityY) { 
						boolean flg = false ;
				        // 往左滑动 
				         if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				        		 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				        	 Log.d( "listview", "ViewFlipper left" ); 
				        	 flg = true ;
				         }
				         // 往右滑动 
				         else  if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				        		 && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				        	 Log.d( "listview", "ViewFlipper right" );
				        	 flg = true ;
				         }
				         return  flg; 
					} 
					@Override  
					public  boolean  onDown(MotionEvent e) {  
						return  false ;  
					}  
					@Override  
					public  boolean  onScroll(MotionEvent e1, MotionEvent e2, 
							float  distanceX, float  distanceY) {  
						return  false ;  
					}  
					@Override  
					public  void  onLongPress(MotionEvent e) {  
					}  
					@Override  
					public  void  onShowPress(MotionEvent e) {  
					}  
					@Override  
					public  boolean  onSingleTapUp(MotionEvent e) {  
						return  false ;  
					}  
			});
		
		// The arrays are copied, so later changes the caller makes to from or to do not reach the
		// adapter.
		keyString = new String[from.length];
		valueViewID = new int[to.length];
		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
	}
	
	private class BooksListViewHolder {
		TextView bookName;
		TextView bookAuthor;
		ImageView bookIcon;
		TextView bookId;
		TextView bookPublish;
		ProgressBar readPro;
		TextView readProText;
		ImageButton deleteBtn;
		ImageButton optBtn;
		LinearLayout bookCont;

	}
	
	@Override
	public int getCount() {
		return bookList.size();
	}
	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Removing an entry shifts every later row up one position; notifyDataSetChanged makes getView
	 * rebind those rows, which gives their listeners the new positions.
	 */
	public void removeItem(int position) {
		bookList.remove(position);
		notifyDataSetChanged();	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
			if (convertView != null) {
				holder = (BooksListViewHolder)convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_item, null);
				//获取listview的item的view
				holder = new BooksListViewHolder();
				//获得对象item的组件
				holder.bookId = (TextView)convertView.findViewById(valueViewID[0]);//得到图书id
				holder.bookIcon = (ImageView)convertView.findViewById(valueViewID[1]);//得到图书封面
				holder.bookName = (TextView)convertView.findViewById(valueViewID[2]);//得到图书名
				holder.bookAuthor = (TextView)convertView.findViewById(valueViewID[3]);//得到图书作者
				holder.bookPublish = (TextView)convertView.findViewById(valueViewID[4]);//得到图书发行商
				holder.readPro = (ProgressBar)convertView.findViewById(valueViewID[5]); // 阅读进度百分比 
				holder.readProText = (TextView)convertView.findViewById(valueViewID[6]); // 阅读进度百分比
				holder.deleteBtn = (ImageButton) convertView.findViewById(valueViewID[7]); // 删除按钮
				holder.optBtn = (ImageButton) convertView.findViewById(valueViewID[8]); // 操作菜单
				holder.bookCont = (LinearLayout) convertView.findViewById(R.id.bookCont); // 图书内容列
				//设置
				convertView.setTag(holder);
			}
			// Each map must contain bookId, bookReadPro, deleteVisible and optVisible as Integer,
			// bookIcon as a Bitmap, and non-null name, author and publisher values; a missing key
			// throws NullPointerException during unboxing or toString.
			HashMap<String, Object> listItem = bookList.get(position);
			if (listItem != null) {
	      		// Adding "" turns the id into text; passing the int directly would make setText
	      		// treat it as a string resource id.
	      		holder.bookId.setText((Integer)listItem.get("bookId") + "");
	      		holder.bookIcon.setImageBitmap((Bitmap)listItem.get("bookIcon"));
	      		holder.bookName.setText(listItem.get("bookName").toString());
	      		holder.bookAuthor.setText(listItem.get("bookAuthor").toString());
	      		holder.bookPublish.setText(listItem.get("bookPublish").toString());
	      		holder.readPro.setProgress((Integer)listItem.get("bookReadPro"));
	      		// A stored progress of 45 fills the bar to 45 and shows "45%".
	      		holder.readProText.setText((Integer)listItem.get("bookReadPro")+ "%");
	      		holder.deleteBtn.setVisibility((Integer)listItem.get("deleteVisible"));
	      		holder.optBtn.setVisibility((Integer)listItem.get("optVisible"));
	              
	              // When optVisible is GONE the row shows progress and opens the book on tap;
	              // otherwise progress is hidden and the options button is shown instead.
	              if(View.GONE == (Integer)listItem.get("optVisible")){//没有操作列
	            	  
	            	  holder.readPro.setVisibility(View.VISIBLE);
	            	  holder.readProText.setVisibility(View.VISIBLE);
	            	  
	            	  holder.bookCont.setClickable(true);
		      		  holder.bookCont.setOnClickListener(new OpenListener(position));
	              }else{//有操作列
	            	  
	            	  holder.readPro.setVisibility(View.GONE);
	            	  holder.readProText.setVisibility(View.GONE);
	            	  
	            	  holder.bookCont.setClickable(false);
	              }
	              

	      		  // New listeners are made on every bind so that a reused row reports its current
	      		  // position, not the one it was first built for.
	      		  holder.optBtn.setOnClickListener(new OptListener(position, convertView));
	      		  holder.deleteBtn.setOnClickListener(new DeleteListener(position));
	          } 
			// Being long-clickable makes the row consume ACTION_DOWN itself, so later move and up
			// events still reach the touch listener and the gesture detector sees the whole fling.
			convertView.setLongClickable(true);
			// 滑动手势显示删除按钮
			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean flg = false ;
					// A fling only ever reveals the delete button; hiding it again is done by the
					// options button.
					if(gestureDetector.onTouchEvent(event)){
					 view.findViewById(valueViewID[7]).setVisibility(View.VISIBLE); 
					 flg = true;
					}
					return flg;	
				}

			});
			
	
	        return convertView;
	}
	class DeleteListener implements View.OnClickListener {
		private int position ;
		public DeleteListener(int position) {
			this.position = position;
		}
		@Override
	  	public void onClick(View v) {
			int vid = v.getId();
			if(vid == holder.deleteBtn.getId()){
				Message msg = handler.obtainMessage(Contants.LIST_OPT_DELETE) ;
				// arg1 carries the book id and arg2 the row position, so the handler learns both
				// which book and which row to delete.
				msg.arg1 = (Integer)bookList.get(position).get("bookId");
				msg.arg2 = position;
				handler.sendMessage(msg);
			}
		}
	}
	class OpenListener implements View.OnClickListener {
		private int position ;
		public OpenListener(int position) {
			this.position = position;
		}
		@Override
	  	public void onClick(View v) {
			int vid = v.getId();
			// Comparing ids works for any row, because every row comes from the same layout.
			if(vid == holder.bookCont.getId()){
				Message msg = handler.obtainMessage(Contants.LIST_OPT_OPEN) ;
				msg.arg1 = (Integer)bookList.get(position).get("bookId");
				handler.sendMessage(msg);
			}
		}
	}
	class OptListener implements View.OnClickListener {
		private int position ;
		private View view ;
		public OptListener(int position, View view) {
			this.position = position;
			this.view = view ;
		}
		@Override
	  	public void onClick(View v) {
			int vid = v.getId();
			if(vid == holder.optBtn.getId()){
	              // The options button toggles the row's delete button and swaps its own
	              // background between opt_down (delete shown) and opt_up (delete hidden).
	              if (view.findViewById(valueViewID[7]).getVisibility() == View.GONE) {
	            	  
	            	  v.setBackgroundResource(R.drawable.opt_down) ;
	                 view.findViewById(valueViewID[7]).setVisibility(View.VISIBLE);  
	               } else {
	            	   
						v.setBackgroundResource(R.drawable.opt_up) ;
		                 view.findViewById(valueViewID[7]).setVisibility(View.GONE);  
		            }
				
			}
		}
	}
	
   class MyLongClickListener implements View.OnLongClickListener {

	   private int position ;
	   MyLongClickListener(int position) {
		   this.position = position;
	   }
	   @Override
	   public boolean onLongClick(View v) {
		   // Acts on the delete button of holder, the row bound most recently, and returns true to
		   // consume the long press.
		   holder.deleteBtn.setVisibility(View.VISIBLE);
		   return true;
		}

	}
}
