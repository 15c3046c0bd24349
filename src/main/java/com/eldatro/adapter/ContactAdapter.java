/*
 * Lists contacts with alphabet letter headers and thumbnails loaded in the background. getView
 * binds each row through a ViewCacheC and shows a header when the row's letter differs from the
 * row above. It asks AsyncContractsLoader for the picture and shows a placeholder unless a bitmap
 * comes back at once. The load callback finds the image view by its URL tag in the ListView, so a
 * recycled row that no longer shows that URL is left alone. getPositionForSection maps an index
 * letter to a row, shifted by the offset set through setPosition.
 */
package com.eldatro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.PhoneResult;
import com.garrivik.bean.ViewCacheC;
import com.eldatro.R;
import com.eldatro.util.AsyncContractsLoader;

import java.util.List;
import java.util.regex.Pattern;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext;

    private List<PhoneResult> list = null;

    /**
     * Created once per adapter and shared by all rows.
     */
    private AsyncContractsLoader asyncImageLoader ;
    
    /**
     * Searched by the image callback for the view still tagged with the loaded URL.
     */
    private ListView listView;

    public ContactAdapter(Context mContext, List<PhoneResult> list, ListView listview) {
        this.mContext = mContext;
        this.list = list;
        listView = listview;
        asyncImageLoader = new AsyncContractsLoader();
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCacheC viewCache ;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item, null);
            viewCache = new ViewCacheC(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCacheC) convertView.getTag();
        }
        TextView tvTitle = viewCache.getTitle();
        TextView tvLetter = viewCache.getLetter();
        TextView tvRemark = viewCache.getRemark();
        ImageView thumbnail = viewCache.getThumbnail();
        
        // Example: sort keys "anna", "Bob", "bill" give A, B and B, so only the first two rows
        // show a header. The first row compares against " ", which getAlpha never returns, so it
        // always shows one.
        String currentStr = getAlpha(list.get(position).getSort_key());
        String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getSort_key())
                : " ";
        if (!previewStr.equals(currentStr)) {
            tvLetter.setVisibility(View.VISIBLE);
            tvLetter.setText(currentStr);
        } else {
            tvLetter.setVisibility(View.GONE);
        }
        // Falls back to the contact name when the remark is null, empty or the literal "null".
        String remark_name = list.get(position).getRemake_name(); 
        if(remark_name == null || remark_name.equals("") || remark_name.equals("null")){
            remark_name = list.get(position).getName();
        }
        tvTitle.setText(remark_name);
        tvRemark.setText(list.get(position).getSignature());
        
        Bitmap cachedImage = null;
        String image_url = list.get(position).getPic_url();
        // Tagged before loading so the callback can tell whether this view still belongs to the
        // URL.
        thumbnail.setTag(image_url);
        if(image_url != null && !image_url.equals("") && !image_url.equals("null")){
            System.out.println("jdoe the positin="+position);
            // A non-null return is shown directly below; otherwise only the callback can set the
            // picture.
            cachedImage = asyncImageLoader.loadDrawable(mContext,
                    image_url, new AsyncContractsLoader.ImageCallback() {
                        public void imageLoaded(Bitmap imageDrawable,
                                String imageUrl) {
                            ImageView imageViewByTag = (ImageView) listView
                                    .findViewWithTag(imageUrl);
                            // Skipped when no view still carries the URL or the load produced no
                            // bitmap.
                            if (imageViewByTag != null && imageDrawable != null ) {
                                imageViewByTag.setImageBitmap(imageDrawable);
                            }
                        }
                    });
        }
        // Same empty checks as above; rows without a usable URL get the default contact picture.
        if(image_url == null ||image_url.equals("") ||image_url.equals("null") ){
            thumbnail.setImageResource(R.drawable.contacts_pic);
        }else{
            // Without a cached bitmap the view shows the placeholder until the callback sets the
            // new one.
            if(cachedImage != null){
                thumbnail.setImageBitmap(cachedImage);
            }else{
                thumbnail.setImageResource(R.drawable.contacts_pic);
            }
        }
        return convertView;
    }

    static final class ViewHolder {
        ImageView tvImage;

        TextView tvTitle;

        TextView tvLetter;

        TextView tvRemark;

    }

    /**
     * Returns the uppercase first letter of the trimmed key, or "#" for a null or blank key or one
     * starting with anything other than A to Z in either case. Example: " zoe" gives "Z" and "3d"
     * gives "#".
     */
    private String getAlpha(String str) {
        String sortStr;
        if (str == null) {
            sortStr = "#";
        } else if (str.trim().length() == 0) {
            sortStr = "#";
        } else {
            char c = str.trim().substring(0, 1).charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(c + "").matches()) {
                sortStr = (c + "").toUpperCase();
            } else {
                sortStr = "#";
            }
        }
        return sortStr;
    }

    public Object[] getSections() {
        return null;
    }

    /**
     * '!' maps to row 0 and '#' to the offset itself. Any other section returns the offset plus
     * the index of the first contact whose key starts with that letter, or -1 when none does.
     * Example: with offset 1 and the first 'C' key at index 4, the result is 5.
     */
    public int getPositionForSection(int section) {
        if (section == '!') {
            return 0;
        } else if (section == '#') {
            return position;
        } else {
            for (int i = 0; i < getCount(); i++) {
                PhoneResult mContent = (PhoneResult)list.get(i);
                String sortStr = mContent.getSort_key();
                // Null or empty keys are skipped rather than counted under '#'.
                if (sortStr == null || sortStr.length() == 0) {
                    continue;
                }
                // The key is uppercased but not trimmed before comparing, so only its very first
                // character counts.
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return position + i;
                }
            }
            return -1;
        }
    }

    /**
     * Every position reports section 0, and getSections returns null.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Offset added to the rows returned by getPositionForSection; it starts at 1 until setPosition
     * changes it.
     */
    private int position = 1;

    public void setPosition(int position) {
        this.position = position;
    }

}
