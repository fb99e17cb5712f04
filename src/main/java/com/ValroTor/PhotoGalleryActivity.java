/*
 * Shows a thumbnail grid for the category passed as the "category" extra and opens
 * FullScreenActivity on a tap. The grid is built from thumbImageList, while the full screen gets
 * imageList and the tapped position. A category sent without "medium_images" therefore shows an
 * empty grid. Thumbnails load through a BitmapLoaderList, and an interstitial is loaded on each
 * resume.
 */
package com.ValroTor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ValroTor.entity.Cateogy;
import com.ValroTor.utils.BitmapLoaderList;
import com.ValroTor.utils.L;

public class PhotoGalleryActivity extends BaseActivity {

    private GridView gridView;
    private Cateogy category;
    private MyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = (Cateogy) getIntent().getSerializableExtra("category");
        setActionTitle(category.title);
        showBackButton();
        L.e("size:"+category.imageList.size());
        inflater.inflate(R.layout.activity_gallery2,flContainer);
        adapter = new MyListAdapter();
        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Intent intent = new Intent(view.getContext(), FullScreenActivity.class);
                // The grid position is used as the index into imageList, so thumbnail and full
                // image are matched by position.
                intent.putStringArrayListExtra("list",category.imageList);
                intent.putExtra("index",index);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        initAd();
    }

    public class MyListAdapter extends BaseAdapter {

        /**
         * One loader serves every cell of this adapter, and isSample is set before the first
         * getView.
         */
        BitmapLoaderList bmpLoader = new BitmapLoaderList(PhotoGalleryActivity.this);

        public MyListAdapter() {
            bmpLoader.isSample = true;
        }

        @Override
        public int getCount() {
            return category.thumbImageList.size();
        }

        @Override
        public Object getItem(int position) {
            return category.thumbImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New cells get a ViewHolder stored as their tag, and recycled cells reuse it without
            // new lookups.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.griditem,null);
                holder = new ViewHolder();
                holder.imgThumb = (ImageView)convertView.findViewById(R.id.imgThumb);
                holder.pBar = (ProgressBar)convertView.findViewById(R.id.progress);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            String path =  (String)getItem(position);
            // A blank or all-whitespace path queues nothing and is only logged.
            if(!path.trim().isEmpty()) {
                L.d(path);
                // The loader gets this cell's image view and progress bar, the same ones that
                // recycled cells reuse.
                bmpLoader.queueFile(path, holder.imgThumb, holder.pBar);
            } else {
                L.w("Image path is empty");
            }
            return convertView;
        }
    }

    private class ViewHolder
    {
        ImageView imgThumb;
        ProgressBar pBar;
    }
}
