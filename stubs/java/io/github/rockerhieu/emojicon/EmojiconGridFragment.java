// Stand-in for the emojicon library's EmojiconGridFragment: one table of
// io.github.rockerhieu.emojicon.emoji as a grid; a click hands the item to the EmojiconsFragment
// that holds the grid.
package io.github.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import io.github.rockerhieu.emojicon.emoji.Animal;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import io.github.rockerhieu.emojicon.emoji.Face;
import io.github.rockerhieu.emojicon.emoji.Goods;
import io.github.rockerhieu.emojicon.emoji.Symbol;

public class EmojiconGridFragment extends Fragment {
    static final int TABLE_COUNT = 4;

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    static Emojicon[] getTable(int index) {
        switch (index) {
            case 0:
                return Face.DATA;
            case 1:
                return Animal.DATA;
            case 2:
                return Goods.DATA;
            default:
                return Symbol.DATA;
        }
    }

    static EmojiconGridFragment newInstance(int table) {
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putInt("table", table);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Emojicon[] data = getTable(getArguments().getInt("table"));
        GridView grid = (GridView) inflater.inflate(R.layout.emojicon_grid, container, false);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return data.length;
            }

            @Override
            public Object getItem(int position) {
                return data[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EmojiconTextView item = (EmojiconTextView) convertView;
                if (item == null) {
                    item = new EmojiconTextView(parent.getContext(), null);
                    item.setTextSize(26);
                    item.setGravity(Gravity.CENTER);
                }
                item.setText(data[position].getEmoji());
                return item;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((EmojiconsFragment) getParentFragment()).onEmojiconClicked(data[position]);
            }
        });
        return grid;
    }
}
