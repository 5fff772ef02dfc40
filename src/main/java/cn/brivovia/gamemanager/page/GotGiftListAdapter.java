/*
 * Feeds the page's gift list to its ListView, one row per GiftInfo, and reuses rows through a
 * GiftViewHolder stored in each row's tag. Every bind reads the list view's choice mode to decide
 * the edit-mode visuals, fills the title and validity dates, asks the page to load the icon, and
 * rebuilds the row's code panel so that it holds exactly one code row per GiftProperty. All
 * code-row copy buttons share this adapter as their click listener, and a tap copies the button's
 * String tag to the clipboard.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.model.GiftProperty;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.List;

/**
 * Gift Listview 适配器
 */
class GotGiftListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Reads owner.giftList directly, so the count and items always follow the page's current list.
     */
    final GotGiftPage owner;

    GotGiftListAdapter(GotGiftPage page) {
        this.owner = page;
    }

    @Override
    public int getCount() {
        return owner.giftList.size();
    }

    @Override
    public Object getItem(int position) {
        return owner.giftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated with a null parent, so layout params declared on the item's root are not
            // applied.
            convertView = LayoutInflater.from(owner.context).inflate(R.layout.more_my_gift_listview_item, null);
            // Holder持有需要设置内容的子View
            viewHolder = new GiftViewHolder(owner);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.giftIcon = (RecyclingImageView) convertView.findViewById(R.id.ivGiftIcon);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.validTimeText = (TextView) convertView.findViewById(R.id.tvValidTime);
            viewHolder.codePanel = (LinearLayout) convertView.findViewById(R.id.llGiftCodePanel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GiftViewHolder) convertView.getTag();
        }

        // Edit mode
        if (owner.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            // The choice mode is read on every bind, so after a mode switch the rows must be
            // redrawn before the checkboxes change.
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        viewHolder.checkBox.setTag(position); // 默认每个CheckBox的Tag均不同

        // 设置每个Item显示的数据
        final GiftInfo giftInfo = (GiftInfo) getItem(position);
        // 设置Title
        viewHolder.titleText.setText(giftInfo.title);
        // 设置兑换码
        bindGiftCodes(viewHolder.codePanel, giftInfo);
        // 设置时间
        if (giftInfo.validTimeBegin != 0 && giftInfo.validTimeEnd != 0) {
            // The format string receives the formatted begin date first, then the end date.
            final String format = owner.context.getString(R.string.my_gift_exchange_valid);
            final String vtString = String.format(
                    format,
                    FileUtil.formatDate(giftInfo.validTimeBegin),
                    FileUtil.formatDate(giftInfo.validTimeEnd));
            viewHolder.validTimeText.setText(vtString);
        } else {
            viewHolder.validTimeText.setText("");
        }
        // 设置礼包Icon
        owner.loadGiftIcon(giftInfo, viewHolder.giftIcon);

        return convertView;
    }

    /**
     * 设置兑换码
     */
    private void bindGiftCodes(LinearLayout codePanel, GiftInfo giftInfo) {
        // A gift with no properties hides its code panel but keeps its space as INVISIBLE.
        List<GiftProperty> props = giftInfo.properties;
        // Returning early leaves any old code rows in the panel, only hidden.
        if (props == null || props.size() == 0) {
            codePanel.setVisibility(View.INVISIBLE);
            return;
        }
        int N = props.size();

        // 更新所有兑换码项
        for (int i = 0; i < N; ++i) {
            // Code rows already in a recycled panel are reused by index; only missing ones are
            // inflated.
            View codeItemView = codePanel.getChildAt(i);
            if (codeItemView == null) {
                codeItemView = createCodeItemView();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // 6 dp gap between code rows; at density 3.0 this is 18 px.
                lp.topMargin = (int) (6 * owner.context.getResources().getDisplayMetrics().density);
                codePanel.addView(codeItemView, lp);
            }

            GiftProperty prop = props.get(i);
            // 设置兑换码视图
            View code_item_mark = codeItemView.findViewById(R.id.my_gift_code_item_mark); //兑换码状态图标
            TextView code_item_key = (TextView) codeItemView.findViewById(R.id.my_gift_code_item_key);
            TextView code_item_value = (TextView) codeItemView.findViewById(R.id.my_gift_code_item_value);
            Button code_item_copy = (Button) codeItemView.findViewById(R.id.my_gift_code_item_copy);

            // 兑换码和背景可能被复用，这个兑换码可能过期，应该重置下背景
            if (giftInfo.expired == 0) {
                code_item_value.setTextColor(owner.context.getResources().getColor(R.color.light_gray6));
                code_item_mark.setBackgroundResource(R.drawable.my_gift_bar_state_gray);
                code_item_copy.setBackgroundResource(R.drawable.my_gift_bar_btn_gray);
                code_item_copy.setText(R.string.my_gift_valid);
                code_item_copy.setEnabled(false);
            } else {
                code_item_value.setTextColor(owner.context.getResources().getColor(R.color.oringe));
                if (giftInfo.isTransfer == 1) {
                    code_item_mark.setBackgroundResource(R.drawable.my_gift_bar_state_green);
                } else {
                    code_item_mark.setBackgroundResource(R.drawable.my_gift_bar_state_orange);
                }
                code_item_copy.setBackgroundResource(R.drawable.copy_btn_bg_orange_selector);
                code_item_copy.setText(R.string.copy);
                code_item_copy.setEnabled(true);
            }

            // 设置文本，处理转存码
            if (giftInfo.isTransfer == 1) {
                code_item_key.setText(R.string.my_gift_transfer_notice);
                code_item_value.setText("");

                // 仅在 expired 为 0 且非编辑状态时显示复制按钮
                if (giftInfo.expired == 0 && owner.listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    code_item_copy.setVisibility(View.VISIBLE);
                } else {
                    code_item_copy.setVisibility(View.GONE);
                }
            } else {
                // Normal codes show the key followed by a colon, with the code itself as the
                // value.
                code_item_key.setText(prop.key + " : ");
                code_item_value.setText(prop.value);
                // Edit mode
                if (owner.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    code_item_copy.setVisibility(View.GONE);
                } else {
                    // The tag holds the code to copy; onClick ignores any button without a String
                    // tag.
                    code_item_copy.setTag(prop.value);
                    code_item_copy.setVisibility(View.VISIBLE);
                }
            }
        }

        // 移除多余的兑换码项item
        while (codePanel.getChildCount() > props.size()) {
            codePanel.removeViewAt(codePanel.getChildCount() - 1);
        }
        // Set visible at the end because an earlier bind with no properties may have hidden this
        // panel.
        codePanel.setVisibility(View.VISIBLE);
    }

    /**
     * 创建一个兑换码View，并且绑定事件处理。
     * 
     * @return 兑换码View
     */
    private View createCodeItemView() {
        View view = LayoutInflater.from(owner.context).inflate(R.layout.my_gift_code_item, null);
        // The listener is attached once per inflated code row, and reused rows keep it.
        view.findViewById(R.id.my_gift_code_item_copy).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // instanceof already returns false for null, so the separate null test adds nothing to the
        // result.
        if (tag == null || !(tag instanceof String)) {
            return;
        }

        // 得到系统剪切版管理器
        ClipboardManager cbm = 
                (ClipboardManager) owner.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 拷贝文本
        cbm.setText(tag.toString());
        Toast.makeText(owner.context, R.string.copy_succeed, Toast.LENGTH_SHORT).show();

    }
}
