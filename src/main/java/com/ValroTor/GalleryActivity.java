/*
 * Start screen. It fetches the category list from the server and shows one title per row, and a
 * tap opens PhotoGalleryActivity for that category. On API 23 and up it first asks for
 * write-storage permission, records the answer in the "write_permission" preference, and loads the
 * list only once the permission is granted. RequestApiController sends the POST and calls back
 * onTaskCompleted with REQUEST_LOAD_LIST. That callback parses the JSON into list and refreshes
 * the adapter. An interstitial is loaded on every resume.
 */
package com.ValroTor;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ValroTor.entity.Cateogy;
import com.ValroTor.utils.RequestApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener {

    /**
     * Request codes keep the permission result and the list fetch apart in their callbacks.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    private List<Cateogy> list = new ArrayList<>();
    private MyAdapter adapter;
    private ListView listView;
    private static final int REQUEST_LOAD_LIST = 1001;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's own views go into the base layout's container, below the banner strip.
        inflater.inflate(R.layout.activity_gallery,flContainer);


        adapter = new MyAdapter();
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                Intent intent = new Intent(view.getContext(), PhotoGalleryActivity.class);
                // The Cateogy is carried as an extra, and PhotoGalleryActivity reads it back with
                // getSerializableExtra.
                intent.putExtra("category", list.get(index));
                startActivity(intent);
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The list then loads from onRequestPermissionsResult, but only if the user grants
                // the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            } else {
                // The preference is written only the first time, and an existing value is kept.
                if (!pref.contains("write_permission")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("write_permission", true);
                    editor.commit();
                }
                onloadList();
            }

        } else {
            onloadList();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The interstitial shows itself on resume until one has been closed; after that it only
        // preloads (see BaseActivity).
        initAd();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty grantResults, as when the request is interrupted, counts as a denial:
                // nothing loads and a toast explains.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("write_permission", true);
                    editor.commit();
                    onloadList();

                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("write_permission", false);
                    editor.commit();
                    Toast.makeText(this, R.string.permission_denied_message, Toast.LENGTH_LONG).show();

                }
                break;
        }
    }

    private void onloadList() {
        Map<String, String> map = new HashMap<>();
        map.put("url", "http://jokes-api.example/jokes_api.php");
        // This activity is the listener, and the response comes back to onTaskCompleted under
        // REQUEST_LOAD_LIST.
        new RequestApiController(this, map, true, REQUEST_LOAD_LIST, "POST", this);
    }


    @Override
    public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
        switch (requestCode) {
            case REQUEST_LOAD_LIST: {
                try {
                    // Expects a JSON array of objects, each with id, title, thumb_url and
                    // has_images. "images" is read only when has_images > 0, and "medium_images"
                    // is optional even then. A parse error stops the loop and toasts the exception
                    // message; the entries parsed before it stay listed.
                    JSONArray jarr = new JSONArray(response);
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject json = jarr.getJSONObject(i);
                        Cateogy o = new Cateogy();
                        o.id = json.getInt("id");
                        o.title = json.getString("title");
                        o.thumb_url = json.getString("thumb_url");
                        if (json.getInt("has_images") > 0) {
                            JSONArray imgArr = json.getJSONArray("images");
                            for (int j = 0; j < imgArr.length(); j++) {
                                o.imageList.add(imgArr.getString(j));
                            }
                            if (json.has("medium_images")) {
                                imgArr = json.getJSONArray("medium_images");
                                for (int j = 0; j < imgArr.length(); j++) {
                                    o.thumbImageList.add(imgArr.getString(j));
                                }
                            }
                        }
                        // Entries are appended and list is never cleared, so each completed load
                        // adds to what is already there.
                        list.add(o);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(e.getMessage());
                } finally {
                    // The adapter is refreshed even after a parse error, so any entries already
                    // added appear.
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }


    @Override
    public void onError(Object object, boolean requestLoading, int requestCode) {

    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the category's server id, not its position.
            return list.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                // New rows are inflated without a parent, and recycled rows are reused as they
                // are.
                tv = (TextView) inflater.inflate(R.layout.simple_list_item, null);
            } else {
                tv = (TextView) convertView;
            }
            Cateogy c = (Cateogy) getItem(position);
            tv.setText(Html.fromHtml(c.title));

            return tv;
        }
    }

}
