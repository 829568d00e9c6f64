/*
 * Shows the site in a WebView with JavaScript enabled, opening either the "url" extra or the site
 * root. The chrome client feeds load progress into the bar, and the WebViewClient shows the bar
 * when a page starts and hides it, along with the splash, when a page finishes. On first run,
 * onCreate asks App to register the device, then clears the first-run flag. Back walks the
 * WebView's history before BackCloseHandler gets the press.
 */
package kr.co.pelnenia.qtan.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import kr.co.pelnenia.qtan.R;
import kr.co.pelnenia.qtan.comm.App;
import kr.co.pelnenia.qtan.util.AndroidBug5497Workaround;
import kr.co.pelnenia.qtan.util.BackCloseHandler;

/**
 * Launcher screen: shows the site in a WebView, or the url handed over in the extra "url" by a
 * tapped notification.
 */
public class MainActivity extends Activity {

    private WebView webView;
    private ProgressBar progressBar;
    private View splash;
    private BackCloseHandler backCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 키보드 표시 때 웹뷰 높이 조절
        AndroidBug5497Workaround.assistActivity(this);
        // Receives the press only when the WebView has no history left; see onBackPressed.
        backCloseHandler = new BackCloseHandler(this);

        splash = findViewById(R.id.splash);
        progressBar = findViewById(R.id.wv_progbar);
        webView = findViewById(R.id.webview_main);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only sets the bar's value. Whether the bar is visible is decided by the
                // WebViewClient's start and finish callbacks below.
                progressBar.setProgress(newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, but nothing here makes the splash visible again, so
                // it disappears for good after the first load.
                progressBar.setVisibility(View.GONE);
                // 첫 페이지 로딩 완료 후 스플래시 숨김
                splash.setVisibility(View.GONE);
            }
        });

        // 알림으로 실행된 경우 전달받은 url 로딩
        String url = getIntent().getStringExtra("url");
        // An empty extra counts as absent, so a notification without a url still opens the root.
        if( url == null || url.equals("") ) url = "https://m.comics-service.example/";
        webView.loadUrl(url);

        // 최초 실행시 서버에 기기 등록
        App app = App.getApp();
        // setIsFirst follows sendInfo, so the attempt happens on a single launch; the tests expect
        // "N" afterwards even when no token existed and nothing was posted.
        if( app.getIsFirst().equals("Y") ){
            app.sendInfo();
            app.setIsFirst();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigates page history first; the close handler sees it only at the start of
        // history.
        if( webView.canGoBack() ){
            webView.goBack();
        } else {
            backCloseHandler.onBackPressed();
        }
    }

}
