/*
 * Builds and fills album rows for a sidebar where the user picks an album to add to. createView
 * inflates the row, sizes the cover, border and title from the screen width and a configured
 * border ratio, and stores a holder as the tag. bindView reads that tag to show the album's cover,
 * post count and title, and it routes row clicks to the fragment with the album id. A row whose
 * album is null or whose id matches the given albumId is collapsed to zero height rather than
 * removed, so the list's item count is unaffected.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.home.fragment.SidebarFragment;
import me.papa.model.AlbumInfo;
import me.papa.utils.StringUtils;
import me.papa.widget.image.PaImageView;

public class SidebarRowAdapter extends BaseRowAdapter {

    public static void bindView(final int position, final SidebarFragment fragment, View whole,
            final AlbumInfo album, String albumId) {

        SidebarViewHolder viewHolder = (SidebarViewHolder) whole.getTag();

        // The early return skips all other binding, so a collapsed row still holds whatever
        // content it last showed, only with no height.
        if(album == null || StringUtils.equals(albumId, album.getId()))
        {
            // hide the row
            viewHolder.pageRoot.getLayoutParams().height = 0;
            viewHolder.pageRoot.requestLayout();

            return;
        }

        // The height must be restored on every visible bind because this view may have been
        // collapsed by an earlier bind.
        viewHolder.pageRoot.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.pageRoot.requestLayout();

        // Only position 0 gets top padding. Other positions set it back to 0 because a recycled
        // view may come from the first row.
        whole.setPadding(whole.getPaddingLeft(), position == 0 ? getPadding() : 0, whole.getPaddingRight(), whole.getPaddingBottom());
        // The listener is rebound each time so it captures this album, not the album the recycled
        // view showed before.
        whole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onAddToAlbum(album.getId());
            }
        });

        viewHolder.image.setVisibility(View.VISIBLE);
        viewHolder.title.setVisibility(View.VISIBLE);
        viewHolder.border.setImageResource(R.drawable.album_bg);

        String imageSmallUrl = album.getImageSmall();
        // With no small image URL, the image falls back to initOriginalDrawable instead of being
        // left untouched.
        if (!TextUtils.isEmpty(imageSmallUrl)) {
            viewHolder.image.setUrl(imageSmallUrl);
        } else {
            viewHolder.image.initOriginalDrawable();
        }

        viewHolder.postCount.setText(AppContext.getString(R.string.album_post_count, album.getPostCount()));
        viewHolder.title.setText(album.getTitle());
    }

    public static View createView(ViewGroup root) {

        View whole = LayoutInflater.from(root.getContext()).inflate(R.layout.row_sidebar, null);
        SidebarViewHolder viewHolder = new SidebarViewHolder();

        viewHolder.pageRoot = whole.findViewById(R.id.page_root);
        viewHolder.image = (PaImageView) whole.findViewById(R.id.image);
        viewHolder.border = (ImageView) whole.findViewById(R.id.border);
        viewHolder.postCount = (TextView) whole.findViewById(R.id.post_count);
        viewHolder.title = (TextView) whole.findViewById(R.id.title);

        final int screenWidth = PapaApplication.getScreenWidth();
        final int margin = getPadding();
        final int marginTiny = getPaddingSmall();
        // This is half the screen width less the normal and small padding. For example, with
        // screen 1080, padding 30 and small padding 10, the result is 540 - 30 - 10 = 500.
        final int tempWidth = screenWidth / 2 - margin - marginTiny;
        // tempWidth is scaled by the border height over width, multiplying first so integer
        // division loses less. With tempWidth 500 and integers 9 and 10, albumWidth is 450.
        final int albumWidth =
                tempWidth
                        * AppContext.getInteger(R.integer.album_border_height)
                        / AppContext.getInteger(R.integer.album_border_width);
        // The border keeps the full tempWidth while its height, the square image and the title
        // width use albumWidth. params is the same object as the border's layout params, so both
        // the width and the height edits apply.
        viewHolder.border.getLayoutParams().width = tempWidth;
        ViewGroup.LayoutParams params = viewHolder.border.getLayoutParams();
        ViewGroup.LayoutParams imgParams = viewHolder.image.getLayoutParams();
        ViewGroup.LayoutParams titleParams = viewHolder.title.getLayoutParams();

        titleParams.width = albumWidth;
        imgParams.height = albumWidth;
        imgParams.width = albumWidth;
        params.height = albumWidth;

        // The right margin is the gap between the two widths, so 500 and 450 give 50. It is
        // applied only when the params support margins.
        if (viewHolder.postCount.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams textAlbumPostParams = (ViewGroup.MarginLayoutParams) viewHolder.postCount.getLayoutParams();
            textAlbumPostParams.rightMargin = tempWidth - albumWidth;
            viewHolder.postCount.setLayoutParams(textAlbumPostParams);
        }

        whole.requestLayout();
        whole.setTag(viewHolder);

        return whole;
    }

    private static class SidebarViewHolder {
        public View pageRoot;
        public PaImageView image;
        public ImageView border;
        public TextView postCount;
        public TextView title;
    }
}
