/*
 * Bottom sheet with four share targets. A click on a target becomes an index from 0 to 3, which is
 * passed to a listener the caller sets. Views are bound with ButterKnife in onCreateView, clicks
 * are wired in onViewCreated, and the binding is released in onDestroy. show sets two private
 * DialogFragment flags by reflection and adds the fragment through a commit that tolerates saved
 * state.
 */
package com.fentetro.xlsmall.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fentetro.xlsmall.R;

import java.lang.reflect.Field;

public class ShareBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener{

    /**
     * While this is null, clicks are ignored.
     */
    private OnItemClickListener mOnItemClickListener;
    private Unbinder mButterBind;


    @BindView(R.id.share1_container)
    ViewGroup mShare1Container;
    @BindView(R.id.share2_container)
    ViewGroup mShare2Container;
    @BindView(R.id.share3_container)
    ViewGroup mShare3Container;
    @BindView(R.id.share4_container)
    ViewGroup mShare4Container;


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Returns a new sheet on every call; the listener must be set on each one.
     */
    public static ShareBottomSheet getInstance(){
        return new ShareBottomSheet();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_share,container,false);
        // Binding must happen here, because onViewCreated uses the containers right after.
        mButterBind = ButterKnife.bind(this,view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mShare1Container.setOnClickListener(this);
        mShare2Container.setOnClickListener(this);
        mShare3Container.setOnClickListener(this);
        mShare4Container.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view bindings made in onCreateView.
        mButterBind.unbind();
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener!=null) {
            // Any other view id is ignored.
            switch (v.getId()) {
                case R.id.share1_container:
                    mOnItemClickListener.onItemClicked(0);
                    break;
                case R.id.share2_container:
                    mOnItemClickListener.onItemClicked(1);
                    break;
                case R.id.share3_container:
                    mOnItemClickListener.onItemClicked(2);
                    break;
                case R.id.share4_container:
                    mOnItemClickListener.onItemClicked(3);
                    break;
            }
        }
    }


    /**
     * 通过反射重置 DialogFragment 的显示状态字段，再以 commitAllowingStateLoss 添加
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Looks up the support DialogFragment class by name. If the class or either field is
            // missing, the exception is printed and the fragment is still added below.
            Class<?> dfClass = Class.forName("android.support.v4.app.DialogFragment");
            Field fieldDismissed = dfClass.getDeclaredField("mDismissed");
            fieldDismissed.setAccessible(true);
            // Both flags are set to false before the add below.
            fieldDismissed.set(this,false);
            Field fieldShownByMe = dfClass.getDeclaredField("mShownByMe");
            fieldShownByMe.setAccessible(true);
            fieldShownByMe.set(this,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss lets the add go through even after the host saved its state,
        // where commit would throw. The add is then lost if that saved state is restored.
        ft.commitAllowingStateLoss();
    }


    /**
     * id is the position, 0 to 3, of the tapped container, not a view id.
     */
    public interface OnItemClickListener{
        void onItemClicked(int id);
    }



}
