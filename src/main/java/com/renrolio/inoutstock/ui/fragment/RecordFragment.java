/*
 * Shows a tabbed pager of record lists, one page for each mode the user's permissions allow: a
 * history page when inbound or outbound viewing is allowed, plus inbound and outbound order pages.
 * A keyword can come from the inline field, the toolbar search dialog or an EventBus MessageEvent.
 * performSearch trims it into currentKeyword, and dispatchKeyword sends it to every page as a
 * fragment result on the child FragmentManager. Pages the pager creates later also receive
 * currentKeyword as an argument. buildVisibleModes must run before the adapter and tab mediator
 * are attached, since both index visibleModes by position.
 */
package com.renrolio.inoutstock.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;
import com.renrolio.inoutstock.ui.SearchDialogHelper;
import com.renrolio.inoutstock.ui.UiIconUtils;
import com.renrolio.library.util.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordFragment extends Fragment {
    /**
     * Pages listen under this key with their mode appended, e.g. "record_query1" for the inbound
     * page.
     */
    public static final String RESULT_KEY_QUERY = "record_query";
    public static final String BUNDLE_KEY_KEYWORD = "keyword";
    /**
     * Item id of the toolbar search action, checked in onMenuItemSelected.
     */
    private static final int MENU_SEARCH = 9501;

    private EditText etKeyword;
    private ImageButton btnClear;
    /**
     * Last trimmed keyword; it starts empty, so the first dispatch sends an empty keyword to every
     * page.
     */
    private String currentKeyword = "";
    // 0 = 历史记录, 1 = 入库单, 2 = 出库单
    private final List<Integer> visibleModes = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etKeyword = view.findViewById(R.id.et_keyword);
        btnClear = view.findViewById(R.id.btn_clear);

        View searchPanel = view.findViewById(R.id.search_panel);
        if (searchPanel != null) {
            // The inline search panel is hidden, so the toolbar action's dialog is the visible way
            // to search, though the field's listeners below are still wired.
            searchPanel.setVisibility(View.GONE);
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager2 viewPager = view.findViewById(R.id.view_pager);

        // Must run first: the adapter's item count and the tab titles both read visibleModes.
        buildVisibleModes();

        viewPager.setAdapter(new RecordPagerAdapter(this));
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Maps tab position to mode; with only outbound permission the tabs are history and
            // outbound, and position 1 gives mode 2.
            int mode = visibleModes.get(position);
            tab.setText(mode == 0
                    ? R.string.record_tab_history
                    : (mode == 1
                    ? R.string.record_tab_in_orders
                    : R.string.record_tab_out_orders));
        }).attach();

        btnClear.setOnClickListener(v -> {
            etKeyword.setText("");
            // Clearing and then searching sends an empty keyword to every page.
            performSearch();
        });

        view.findViewById(R.id.btn_search).setOnClickListener(v -> performSearch());

        etKeyword.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field holds text.
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etKeyword.setOnEditorActionListener((v, actionId, event) -> {
            // Handles the keyboard's search action and also a hardware Enter key.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                performSearch();
                return true;
            }
            return false;
        });

        // The menu item is tied to the view lifecycle, so it is shown while resumed and removed
        // with the view.
        installToolbarSearch();
        // Sends the current keyword once, so pages receive it before any search.
        dispatchKeyword();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because EventBus throws when a subscriber that is already registered registers
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (getContext() != null) {
            // Closes a search dialog that is still showing, so its callback does not outlive the
            // view.
            SearchDialogHelper.dismiss(getContext());
        }
        ViewPager2 viewPager = getView() != null ? getView().findViewById(R.id.view_pager) : null;
        if (viewPager != null) {
            // Detaching the adapter removes its observer from this fragment's lifecycle.
            viewPager.setAdapter(null);
        }
        // Cleared so that late event or dialog callbacks find null and return early.
        etKeyword = null;
        btnClear = null;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only events with code 17 that carry a non-null object are handled; the object's trimmed
        // string becomes the keyword, and it is ignored once the view is gone.
        if (event == null || event.getMsgCode() != 17 || event.getEventObj() == null) {
            return;
        }
        String code = String.valueOf(event.getEventObj()).trim();
        if (TextUtils.isEmpty(code) || etKeyword == null) {
            return;
        }
        etKeyword.setText(code);
        etKeyword.setSelection(code.length());
        performSearch();
    }

    private void buildVisibleModes() {
        visibleModes.clear();
        // History appears when either permission is present; e.g. inbound only gives modes [0, 1].
        boolean inboundEnabled = SyncPrefs.hasAnyPermission(requireContext(), "inbound.view");
        boolean outboundEnabled = SyncPrefs.hasAnyPermission(requireContext(), "outbound.view");
        if (inboundEnabled || outboundEnabled) {
            visibleModes.add(0);
        }
        if (inboundEnabled) {
            visibleModes.add(1);
        }
        if (outboundEnabled) {
            visibleModes.add(2);
        }
    }

    private void installToolbarSearch() {
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
                MenuItem item = menu.add(0, MENU_SEARCH, 0, R.string.search);
                // Shown as an always-visible toolbar action with a white search icon.
                item.setIcon(UiIconUtils.whiteIcon(requireContext(), R.drawable.ic_wms_search));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() != MENU_SEARCH) {
                    return false;
                }
                showKeywordSearch();
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private void showKeywordSearch() {
        SearchDialogHelper.show(
                requireContext(),
                getString(R.string.search),
                getString(R.string.record_hint_keyword),
                currentKeyword,
                keyword -> {
                    // The dialog may return after the view is destroyed, and the result is dropped
                    // then.
                    if (!isAdded() || getView() == null || etKeyword == null) {
                        return;
                    }
                    etKeyword.setText(keyword);
                    performSearch();
                }
        );
    }

    private void performSearch() {
        // Same guard as dispatchKeyword, since getChildFragmentManager throws when the fragment is
        // not attached.
        if (!isAdded() || getView() == null) {
            return;
        }
        // A null field yields an empty keyword.
        currentKeyword = etKeyword != null && etKeyword.getText() != null
                ? etKeyword.getText().toString().trim()
                : "";
        dispatchKeyword();
    }

    private void dispatchKeyword() {
        if (!isAdded() || getView() == null) {
            return;
        }
        Bundle result = new Bundle();
        result.putString(BUNDLE_KEY_KEYWORD, currentKeyword);
        // Each page listens on the child FragmentManager under RESULT_KEY_QUERY plus its mode. An
        // unconsumed result is replaced by the next one.
        for (int mode : visibleModes) {
            getChildFragmentManager().setFragmentResult(RESULT_KEY_QUERY + mode, result);
        }
    }

    /**
     * An inner class, so createFragment can read visibleModes and currentKeyword from the
     * enclosing fragment.
     */
    private final class RecordPagerAdapter extends FragmentStateAdapter {
        RecordPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The page also gets the keyword as an argument, which covers pages created after the
            // last dispatch.
            return RecordListFragment.newInstance(visibleModes.get(position), currentKeyword);
        }

        @Override
        public int getItemCount() {
            return visibleModes.size();
        }
    }
}
