/*
 * Feeds FTP listing entries into the shared file-browse row layout. Each row shows the entry name,
 * a folder or file icon, and a formatted size when one is known. The browser activity swaps the
 * array in with setFiles and calls notifyDataSetChanged. getView reuses rows via a holder kept in
 * the view tag, so every visible field must be reset on each bind.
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

import app.base.util.ScreenUtils;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Same row handling as FileAdapter but for FTPFile entries, with an extra size column.
 */
public class FtpFileAdapter extends BaseAdapter {
    /**
     * Empty at construction. A null array set later counts as zero rows.
     */
    FTPFile[] files = null;
    private LayoutInflater inflater;

    public FtpFileAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.files = new FTPFile[0];
    }

    public void setFiles(FTPFile[] files) {
        this.files = files;
    }

    @Override
    public int getCount() {
        return files != null ? files.length : 0;
    }

    @Override
    public FTPFile getItem(int position) {
        if (files == null) {
            return null;
        }
        // Out-of-range positions give null instead of an exception.
        return position >= 0 && position < files.length ? files[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FtpViewHolder viewHolder = null;
        // The size view is looked up along with the name and icon, so recycled rows never need
        // findViewById again.
        if (convertView == null) {
            viewHolder = new FtpViewHolder();
            convertView = inflater.inflate(R.layout.listview_item_filebrowse, null);
            viewHolder.fileTypeIcon = (ImageView) convertView.findViewById(R.id.fileType);
            viewHolder.fileNameView = (TextView) convertView.findViewById(R.id.file_name);
            viewHolder.fileSizeView = (TextView)convertView.findViewById(R.id.file_size);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FtpViewHolder) convertView.getTag();
        }
        // No null guard is needed here, because getCount is 0 when files is null and getView is
        // then not called.
        viewHolder.fileNameView.setText(files[position].getName());
        viewHolder.fileTypeIcon.setBackgroundResource(files[position].isDirectory() ? R.drawable.datatype_folder : R.drawable.datatype_file);
        // The size is shown only when getSize() > 0. GONE must be set in the else branch, because a
        // recycled row may still show an earlier entry's size.
        if(files[position].getSize()  > 0)
        {
            viewHolder.fileSizeView.setVisibility(View.VISIBLE);
            // formatFileSize turns the raw byte count into display text.
            viewHolder.fileSizeView.setText(ScreenUtils.formatFileSize(files[position].getSize()));
        } else
            viewHolder.fileSizeView.setVisibility(View.GONE);
        return convertView;
    }

    public final class FtpViewHolder {
        public ImageView fileTypeIcon;
        public TextView fileNameView;
        public TextView fileSizeView;
    }
}
