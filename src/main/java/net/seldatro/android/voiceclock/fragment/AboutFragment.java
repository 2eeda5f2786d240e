package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.res.R;

/**
 * 本アプリに関する情報を表示するフラグメント
 */
public class AboutFragment extends ClockFragment {

    /**
     * リンクがタップされたときにURLを開くリスナーを設定する
     */
    private void bindWebLink(final View root, final int id, final int urlId) {
        // The view for each id must exist in about_fragment, because the listener is attached
        // without a null check.
        final View view = root.findViewById(id);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from resources when the link is tapped, not when it is
                // bound.
                final String url = v.getContext().getString(urlId);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    // If no app can handle ACTION_VIEW for the address, startActivity throws. The
                    // exception is caught and only logged at debug level, so the tap quietly does
                    // nothing.
                    startActivity(intent);
                } catch (Exception e) {
                    AppLog.debug("AboutFragment", "Failed to open URL: " + url);
                }
            }
        });
    }

    /**
     * Viewを作成する
     *
     * @param inflater           ビューの作成インフレータ
     * @param container          親ビュー
     * @param savedInstanceState 復元情報
     *
     * @return 本アプリに関する情報を表示するレイアウト
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        final View result = inflater.inflate(R.layout.about_fragment, container, false);
        final Context context = this.getContext().getApplicationContext();

        // PCL使用条件の設定
        if (context.getResources().getBoolean(R.bool.about_show_pcl)) {
            String pclText = context.getString(R.string.about_pcl_text);
            // String.replace swaps every occurrence. For example "#name# / #author#" becomes the
            // character name, a slash and the author name.
            pclText = pclText.replace("#name#", context.getString(R.string.about_character_name));
            pclText = pclText.replace("#author#", context.getString(R.string.about_character_author));
            ((TextView) result.findViewById(R.id.pcl_text)).setText(pclText);
            result.findViewById(R.id.pcl).setVisibility(View.VISIBLE);
        } else {
            result.findViewById(R.id.pcl).setVisibility(View.GONE);
        }

        // キャラの著作権表記設定
        String copyright = context.getString(R.string.about_character_copyright);
        copyright = copyright.replace("#name#", context.getString(R.string.about_character_name));
        copyright = copyright.replace("#author#", context.getString(R.string.about_character_author));
        ((TextView) result.findViewById(R.id.character_copyright)).setText(copyright);

        // リンク設定
        this.bindWebLink(result, R.id.author_web, R.string.about_author_web_url);
        this.bindWebLink(result, R.id.illustration_web, R.string.about_illustration_web_url);
        this.bindWebLink(result, R.id.pcl_web, R.string.about_pcl_url);
        this.bindWebLink(result, R.id.character_web, R.string.about_character_url);
        this.bindWebLink(result, R.id.technology_web, R.string.about_technology_url);

        // ライブラリ関連のリンク設定
        this.bindWebLink(result, R.id.j_ogg_web, R.string.about_library_j_ogg_url);
        this.bindWebLink(result, R.id.android_web, R.string.about_library_android_web_url);
        this.bindWebLink(result, R.id.android_license, R.string.about_library_android_license_web_url);
        this.bindWebLink(result, R.id.icons_web, R.string.about_library_icons_web_url);
        this.bindWebLink(result, R.id.icons_license, R.string.about_library_icons_license_web_url);

        return result;
    }

    /**
     * Viewの作成後の処理
     *
     * @param view               作成されたView
     * @param savedInstanceState 復元情報
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen title is set once the view exists, using the information-button string.
        this.setTitleResource(R.string.top_button_to_information);
    }
}
