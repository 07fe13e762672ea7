/*
 * Backs a list view with a File array, one row per entry showing the file's name and a folder or
 * file icon chosen by isDirectory(). The owner replaces the array with setFiles and must then call
 * notifyDataSetChanged. Rows are recycled through a holder stored in each view's tag.
 */
package com.ue.port.setting.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklite.test.R;

import java.io.File;

public class FileAdapter extends BaseAdapter {
    /**
     * Starts as an empty array. setFiles may put null here, and getCount and getItem treat that as
     * an empty list.
     */
    File[] files = null;
    private LayoutInflater inflater;

    public FileAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.files = new File[0];
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    @Override
    public int getCount() {
        return files != null ? files.length : 0;
    }

    @Override
    public File getItem(int position) {
        if (files == null) {
            return null;
        }
        // Positions outside 0..length-1 yield null rather than throwing.
        return position >= 0 && position < files.length ? files[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder viewHolder = null;
        // A fresh row is inflated and its two child views are looked up once, then cached in the
        // tag so recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new FileViewHolder();
            convertView = inflater.inflate(R.layout.listview_item_filebrowse, null);

            viewHolder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.fileType);
            viewHolder.fileNameView = (TextView) convertView.findViewById(R.id.file_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder) convertView.getTag();
        }
        // Indexes without a null check. The list only asks for positions below getCount, which is
        // 0 when files is null.
        viewHolder.fileNameView.setText(files[position].getName());
        viewHolder.fileTypeIcon.setBackgroundResource(files[position].isDirectory() ? R.drawable.datatype_folder : R.drawable.datatype_file);
        return convertView;
    }

    public final class FileViewHolder {
        public ImageView fileTypeIcon;
        public TextView fileNameView;
    }
}
