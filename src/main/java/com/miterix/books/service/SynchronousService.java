/*
 * Runs a background thread, started once per service instance, that every ten minutes posts the
 * stored user ID to the server when the network is up and saves the returned book counts into
 * shared preferences. Each reply is JSON whose result field must be "true"; bracketed pair strings
 * in it are rewritten into small JSON objects so that counts can be read by numeric key. After
 * each cycle it flips the stored change flag and then sleeps, whether or not the request ran or
 * succeeded. onStart creates the thread and the preference helper it uses, and onDestroy
 * interrupts the thread, which ends the loop.
 */
package com.miterix.books.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.LinearLayout;

import com.miterix.books.https.HttpUtils;
import com.miterix.books.utils.LogUtil;
import com.miterix.books.utils.SharePreferenceUtil;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronousService extends Service {
    private static final String TAG = "SynchronousService";
    private LinearLayout loadLayout_friendadd = null;
    private SharePreferenceUtil shareP;
    /**
     * The polling thread is null until the first onStart and is kept afterwards, so later starts
     * do not launch a second one.
     */
    private Thread poller;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.e(TAG, "SynchronousService--------onBind");
        // Returning null means any client that binds gets no interface to call; all the work here
        // is started from onStart.
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.e(TAG, "SynchronousService--------onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.e(TAG, "SynchronousService--------onDestroy");
        if (poller != null) {
            // Interrupting wakes the thread from its ten-minute sleep with InterruptedException,
            // which makes run return. If the interrupt lands during a request, the interrupt flag
            // stays set and the next sleep throws at once.
            poller.interrupt();// 停止轮询线程
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.e(TAG, "SynchronousService--------onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.e(TAG, "SynchronousService--------onStart");
        super.onStart(intent, startId);
        // One polling thread for the service's life: a later start finds it running.
        if (poller != null) {
            return;
        }
        // Created before the thread starts because run reads the user ID and writes every count
        // through it.
        shareP = new SharePreferenceUtil(this);
        poller = new Thread(new Runnable() {// start a new thread while read/write the server
            @Override
            public void run() {
                // onDestroy interrupts the thread, which ends polling.
                while (true) {
                    try {
                        while (true) {
                            // With no network the request is skipped, but the change flag below is
                            // still flipped and the thread still sleeps.
                            if (HttpUtils.isNetAvailable(SynchronousService.this))// 检测网络状态
                            {
                                NameValuePair[] nvp = new NameValuePair[]{
                                        new NameValuePair() {
                                            @Override
                                            public String getValue() {
                                                // getValue runs each time the pair is read, so it
                                                // returns the user ID stored at that moment rather
                                                // than one fixed when the pair was built.
                                                return shareP.getUserID();
                                            }//从缓存中读出登入者用户ID

                                            @Override
                                            public String getName() {
                                                return "userId";
                                            }
                                        },
                                };
                                String result = HttpUtils.postByHttpClient(SynchronousService.this, "/admin/user_booktypenum_find.htm", nvp);
                                LogUtil.d("提交后台查询列表", result + "");
                                // A null reply or one ending in "netfail" counts as a failed
                                // request: nothing is stored and the previous counts stay.
                                if (result != null && !result.endsWith("netfail")) {
                                    try {
                                        JSONObject jsonOrder = new JSONObject(result);
                                        // getString throws if result is missing, which drops to
                                        // the outer catch that only logs the reply.
                                        String json_result = jsonOrder.getString("result");
                                        // 如果访问成功
                                        if (json_result.equals("true")) {
                                            try {
                                                // The first element is a bracketed pair string. For
                                                // example "[1,4]" becomes "{'1':'4'}", a JSON object
                                                // whose key "1" gives "4". A missing array, a
                                                // malformed string or a missing key falls to the
                                                // catch, which stores "0".
                                                JSONArray gcs_jichu = jsonOrder.getJSONArray("gcs_jichu");
                                                String str_jichu = gcs_jichu.getString(0);
                                                str_jichu = str_jichu.replace("[", "{'");
                                                str_jichu = str_jichu.replace("]", "'}");
                                                str_jichu = str_jichu.replace(",", "':'");
                                                JSONObject jo_jichu = new JSONObject(str_jichu);
                                                String gcs_jc = jo_jichu.getString("1");
                                                shareP.settv_jiechuzhong_num(gcs_jc);//借出中
                                            } catch (Exception e) {
                                                shareP.settv_jiechuzhong_num("0");// 借出中数量
                                            }

                                            try {
                                                // Same rewrite and key as above, applied to
                                                // gcs_jieru, with "0" stored on any failure.
                                                JSONArray gcs_jieru = jsonOrder.getJSONArray("gcs_jieru");
                                                String str_jiru = gcs_jieru.getString(0);
                                                str_jiru = str_jiru.replace("[", "{'");
                                                str_jiru = str_jiru.replace("]", "'}");
                                                str_jiru = str_jiru.replace(",", "':'");
                                                JSONObject jo_jiru = new JSONObject(str_jiru);
                                                String gcs_jr = jo_jiru.getString("1");
                                                shareP.settv_jieruzhong_num(gcs_jr);//借入中
                                            } catch (Exception e) {
                                                shareP.settv_jieruzhong_num("0");// 借入中
                                            }

                                            // 出借、出售、收藏、漂流数量
                                            JSONArray note = jsonOrder.getJSONArray("note");
                                            // Each element is rewritten the same way and read for
                                            // keys "1", "2", "3" and "5". An absent key is skipped
                                            // and keeps the value stored by an earlier element or
                                            // cycle. A missing note array throws to the outer
                                            // catch after the two counts above were already saved.
                                            for (int i = 0; i < note.length(); i++) {
                                                String str_note = note.getString(i).replace("[", "{'").replace("]", "'}").replace(",", "':'").replace("}:{", "},{");
                                                // A string that does not parse throws to the outer
                                                // catch, so later elements are not read.
                                                JSONObject jo__note = new JSONObject(str_note);
                                                try {
                                                    String chujie_num = jo__note.getString("1");
                                                    shareP.settv_chujie_num(chujie_num);// 出借数量
                                                } catch (Exception e) {

                                                }

                                                try {
                                                    String chushou_num = jo__note.getString("2");
                                                    shareP.settv_chushou_num(chushou_num);// 出售数量
                                                } catch (Exception e) {

                                                }

                                                try {
                                                    String shoucang_num = jo__note.getString("3");
                                                    shareP.settv_shoucang_num(shoucang_num);// 收藏数量
                                                } catch (Exception e) {

                                                }

                                                try {
                                                    String piaoliu_num = jo__note.getString("5");
                                                    shareP.settv_piaoliu_num(piaoliu_num);// 漂流数量
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Parse failures are only logged, and the loop goes on to
                                        // the flag flip and sleep.
                                        LogUtil.e("result", result + "____" + e.toString());
                                        e.printStackTrace();

                                    }
                                }
                            }
                            // Runs every cycle after the request attempt, success or not, so the
                            // stored flag alternates between true and false every ten minutes.
                            shareP.setIfChange(!shareP.getIfChange());// 修改书籍状态
                            // 10 * 60 * 1000 milliseconds is 600000, which is ten minutes; this
                            // sleep is where an interrupt is normally seen.
                            Thread.sleep(10 * 60 * 1000);// 10分钟后重新访问
                        }
                    } catch (InterruptedException e) {
                        // Returning ends run and the thread, so the outer loop never resumes after
                        // an interrupt.
                        return;
                    }
                }
            }
        });
        poller.start();//启动线程
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.e(TAG, "SynchronousService--------onUnbind");
        return super.onUnbind(intent);
    }

}
