// Stand-in for the khoiron ActionSheet's callback: the tapped item's text and position.
package android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface;

public interface ActionSheetCallBack {
    void data(String data, int position);
}
