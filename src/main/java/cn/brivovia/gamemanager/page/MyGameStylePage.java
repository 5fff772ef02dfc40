/*
 * Lets the user pick how their games are shown: 1 is the flat style and 2 is the list style. The
 * choice is read from the "my_game_style" preference, defaulting to 1. The chosen style is marked
 * by showing its image. Any click persists the style, posts MY_GAME_STYLE_CHANGED with its name
 * and number, and pops the page.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;

/**
 * 我的游戏展示样式
 *
 */
public class MyGameStylePage extends BasePage implements View.OnClickListener {
	
	private ImageView flatStyleView;
	private ImageView listStyleView;
	
	private TextView flatStyleText;
	private TextView listStyleText;

	private SharedPreferences prefs;

	/**
	 * Mirrors the stored preference. Only 1 and 2 change the views.
	 */
	private int style;
	
	public MyGameStylePage(Context context) {
		super(context, R.layout.main_more_mygame_style_page);

        flatStyleView = (ImageView) findViewById(R.id.style1);
        listStyleView = (ImageView) findViewById(R.id.style2);
        flatStyleText = (TextView) findViewById(R.id.tvStyle1);
        listStyleText = (TextView) findViewById(R.id.tvStyle2);
        flatStyleText.setText(getStyleName(1));
        listStyleText.setText(getStyleName(2));

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.top_bar_linearlayout);
		findViewById(R.id.lvStyle1).setOnClickListener(this);
		findViewById(R.id.lvStyle2).setOnClickListener(this);
		ImageButton btnBack = (ImageButton)linearLayout.findViewById(R.id.btnHeaderBarBack);
        btnBack.setOnClickListener(this);
		TextView title = (TextView)linearLayout.findViewById(R.id.tvHeaderBarTitle);
		title.setText("我的游戏展示样式");

        prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        /*
         * 展示样式默认为平铺式
         */
        style = prefs.getInt("my_game_style", 1);
        applyStyle(style);
	}

    /**
     * A value other than 1 or 2 leaves both images as they are but is still stored in the field.
     */
    private void applyStyle(int style) {

        switch (style) {
        case 1:
            flatStyleView.setVisibility(View.VISIBLE);
            listStyleView.setVisibility(View.GONE);
            break;
        case 2:
            flatStyleView.setVisibility(View.GONE);
            listStyleView.setVisibility(View.VISIBLE);
            break;
        }
		this.style = style;
    }

	/**
	 * Returns an empty string for any value except 1 and 2. It is static so other code can label a
	 * style number.
	 */
	public static String getStyleName(int style) {

		String name = "";
		if (1 == style) {
			name = "平铺式";
		} else if (2 == style) {
			name = "列表式";
		}

		return name;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.lvStyle1:
            applyStyle(1);
            break;
        case R.id.lvStyle2:
            applyStyle(2);
            break;
		}
		// Runs after every click, including the back button. So going back also saves the current
		// style, posts the change event and pops the page. commit writes synchronously.
		prefs.edit().putInt("my_game_style", style).commit();
        eventBus.post(MessageType.MY_GAME_STYLE_CHANGED, new Pair(getStyleName(style), Integer.valueOf(style)),
                3);
		eventBus.post(MessageType.POP_PAGE, null, 3);
	}
}
