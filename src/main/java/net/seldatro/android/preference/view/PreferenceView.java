/*
 * A horizontal row with a title and a summary taken from layout XML. The whole row is clickable
 * and reports taps to an optional listener. Taps go through the overridable onClick, so a subclass
 * can act before the listener runs. updateView is the hook that subclasses override to show a
 * stored value.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.seldatro.android.res.R;

/**
 * タイトルと概要を表示する設定項目の行です。行全体のタップをリスナに通知します。
 */
public class PreferenceView extends LinearLayout {
    /**
     * 設定項目のクリックを受け取るリスナ
     */
    public interface OnPreferenceClickListener {
        /**
         * 設定項目がクリックされたときに呼び出されます。
         *
         * @param preference クリックされた設定項目
         */
        void onPreferenceClick(PreferenceView preference);
    }

    /**
     * タイトル
     */
    private final TextView titleView;
    /**
     * 概要
     */
    private final TextView summaryView;
    /**
     * クリックのリスナ
     */
    private OnPreferenceClickListener clickListener = null;

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedValue background = new TypedValue();
        // Resolving selectableItemBackground from the theme gives the row the theme's pressed and
        // focused feedback. Passing true resolves references, so resourceId can go to
        // setBackgroundResource.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        setBackgroundResource(background.resourceId);
        // Inflating with this row as root adds the layout's children directly to the row, so the
        // title and summary can be found on it next.
        inflate(context, R.layout.preference_view, this);
        this.titleView = findViewById(R.id.preference_title);
        this.summaryView = findViewById(R.id.preference_summary);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceView);
        this.titleView.setText(a.getString(R.styleable.PreferenceView_preferenceTitle));
        // Set through setSummary so that a missing summary attribute hides the summary line from
        // the start.
        setSummary(a.getString(R.styleable.PreferenceView_preferenceSummary));
        a.recycle();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the overridable onClick rather than to the listener directly.
                PreferenceView.this.onClick();
            }
        });
    }

    /**
     * 行がタップされたときの処理です。クリックのリスナに通知します。
     */
    protected void onClick() {
        if (this.clickListener != null) {
            this.clickListener.onPreferenceClick(this);
        }
    }

    /**
     * クリックのリスナを設定します。
     */
    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * タイトルを取得します。
     */
    public String getTitle() {
        return this.titleView.getText().toString();
    }

    /**
     * 概要を設定します。空の場合は概要の行を隠します。
     */
    public void setSummary(CharSequence summary) {
        this.summaryView.setText(summary);
        // GONE also frees the space the summary would otherwise take in the row.
        this.summaryView.setVisibility(summary == null || summary.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * 有効状態を行の表示にも反映します。
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The child text views are disabled too, so they can show the disabled state along with
        // the row.
        this.titleView.setEnabled(enabled);
        this.summaryView.setEnabled(enabled);
    }

    /**
     * プリファレンスの値で表示を更新します。この行は値を持たないため何もしません。
     *
     * @param prefs プリファレンス
     */
    public void updateView(SharedPreferences prefs) {
    }
}
