/*
 * Shows one time-control section: start and finish distances and times, the derived distance and
 * norm time, the ideal and late times, average and due speed, and a colour for the current status.
 * The host MainActivity supplies the latest status through update, which copies it into the views
 * and keeps it as lastStatus. When the user presses Done in an editor, the value is turned into
 * corrections that are sent back to MainActivity through updateDistance and updateTime. Each
 * correction carries the start or finish index taken from lastStatus. A toolbar toggles the panel
 * between expanded and collapsed, and that state survives recreation through the instance-state
 * Bundle.
 */
package com.melbelix.pro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbelix.pro.views.EditDouble;
import com.melbelix.pro.views.EditTime;

public class TCFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    Context mContext;
    /**
     * Holds the host activity cast to MainActivity. It provides the last calculator status and
     * receives distance and time corrections.
     */
    MainActivity buttonsListener;
    static final String STATE_TC_EXPANDED = "tcExpanded";
    Toolbar mToolbar;
    MenuItem miExpand, miCollapse;

    LinearLayout ll_parent;
    TextView tv_start;
    EditDouble et_start_distance;
    EditTime et_start_time;
    EditDouble et_distance;
    EditTime et_norm_time;
    TextView tv_average_speed;
    TextView tv_due_speed;
    TextView tv_finish;
    EditDouble et_finish_distance;
    EditTime et_finish_time;
    TextView tv_calc_time;
    TextView tv_late_time;
    TextView tv_header_late_time;
    TextView tv_margin_time;
    TextView tv_late_caption;

    /**
     * Replaced on every update. Edits that depend on it do nothing while it is null.
     */
    Calculator.Status lastStatus;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // mContext is assigned before the cast, so it is set even if the activity is not a
            // MainActivity and buttonsListener stays null.
            mContext = activity;
            buttonsListener = (MainActivity) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_tc, container, false);

        EditorListener el = new EditorListener();

        mToolbar = (Toolbar) v.findViewById(R.id.tc_toolbar);
        // Without a toolbar, miExpand and miCollapse stay null, and adjustVisibility skips them.
        if (mToolbar != null) {
            mToolbar.setTitle(R.string.tc_caption);
            mToolbar.inflateMenu(R.menu.fragment_toolbar);
            Menu menu = mToolbar.getMenu();
            miExpand = menu.findItem(R.id.action_expand);
            miCollapse = menu.findItem(R.id.action_collapse);
            mToolbar.setOnMenuItemClickListener(this);
        }

        ll_parent = (LinearLayout) v.findViewById(R.id.tc_parent);

        tv_start = (TextView) v.findViewById(R.id.tc_start);
        et_start_distance = (EditDouble) v.findViewById(R.id.tc_start_distance);
        if (et_start_distance != null) {
            et_start_distance.setOnEditorActionListener(el);
        }

        et_start_time = (EditTime) v.findViewById(R.id.tc_start_time);
        if (et_start_time != null) {
            et_start_time.setOnEditorActionListener(el);
        }

        et_distance = (EditDouble) v.findViewById(R.id.tc_distance);
        if (et_distance != null) {
            et_distance.setOnEditorActionListener(el);
        }

        et_norm_time = (EditTime) v.findViewById(R.id.tc_norm_time);
        if (et_norm_time != null) {
            et_norm_time.setOnEditorActionListener(el);
        }

        tv_average_speed = (TextView) v.findViewById(R.id.tc_average_speed);
        tv_due_speed = (TextView) v.findViewById(R.id.tc_due_speed);

        tv_finish = (TextView) v.findViewById(R.id.tc_finish);
        et_finish_distance = (EditDouble) v.findViewById(R.id.tc_finish_distance);
        if (et_finish_distance != null) {
            et_finish_distance.setOnEditorActionListener(el);
        }

        et_finish_time = (EditTime) v.findViewById(R.id.tc_finish_time);
        if (et_finish_time != null) {
            et_finish_time.setOnEditorActionListener(el);
        }

        tv_calc_time = (TextView) v.findViewById(R.id.tc_calc_time);
        tv_late_time = (TextView) v.findViewById(R.id.tc_late_time);
        tv_header_late_time = (TextView) v.findViewById(R.id.tc_header_late_time);

        tv_margin_time = (TextView) v.findViewById(R.id.tc_margin_time);
        tv_late_caption = (TextView) v.findViewById(R.id.tc_late_caption);

        if (savedInstanceState != null) {
            // The panel defaults to expanded when the Bundle has no saved flag.
            adjustVisibility(savedInstanceState.getBoolean(STATE_TC_EXPANDED, true));
        } else {
            adjustVisibility(true);
        }

        // A recreated view shows the last status at once rather than waiting for the next one.
        Calculator.Status tmpStatus = buttonsListener.getLastCalculatorStatus();
        if (tmpStatus != null) {
            update(tmpStatus);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (ll_parent != null) {
            // Expanded is recorded as the parent being VISIBLE. When there is no parent, nothing
            // is saved, and restoring falls back to expanded.
            savedInstanceState.putBoolean(STATE_TC_EXPANDED, ll_parent.getVisibility() == View.VISIBLE);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    private void adjustVisibility(boolean isExpanded) {
        // Exactly one of the expand and collapse items is visible at a time, the one that would
        // change the current state. GONE also removes the panel's layout space.
        if (isExpanded) {
            if (ll_parent != null) {
                ll_parent.setVisibility(View.VISIBLE);
            }
            if (miCollapse != null) {
                miCollapse.setVisible(true);
            }
            if (miExpand != null) {
                miExpand.setVisible(false);
            }
        } else {
            if (ll_parent != null) {
                ll_parent.setVisibility(View.GONE);
            }
            if (miCollapse != null) {
                miCollapse.setVisible(false);
            }
            if (miExpand != null) {
                miExpand.setVisible(true);
            }
        }
    }

    public void update(Calculator.Status s) {
        int color, minutes, seconds;

        // The status is stored before any view is touched, so editor callbacks always compute
        // against the most recently shown values.
        lastStatus = s;

        if (tv_start != null) {
            if (s.startCaption != null) {
                tv_start.setText(s.startCaption);
            } else {
                tv_start.setText("");
            }
        }

        if (et_start_distance != null) {
            et_start_distance.setValue(s.startDistance);
        }

        if (et_start_time != null) {
            et_start_time.setValue(s.startTime);
        }

        if (tv_finish != null) {
            if (s.finishCaption != null) {
                tv_finish.setText(s.finishCaption);
            } else {
                tv_finish.setText("");
            }
        }

        if (et_finish_distance != null) {
            et_finish_distance.setValue(s.finishDistance);
        }

        if (et_finish_time != null) {
            et_finish_time.setValue(s.finishTime);
        }

        if (tv_calc_time != null) {
            // hms_TCidealTime is in seconds. For example, 3725 gives 1 h, 125 s left, which is 2
            // min 5 s and displays as 01:02:05.
            int hours = s.hms_TCidealTime / 3600;
            int t = s.hms_TCidealTime % 3600;
            minutes = t / 60;
            seconds = t % 60;
            tv_calc_time.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }

        // The sign is taken separately from the magnitude. For example, -75 gives minutes 1 and
        // seconds 15 and displays "-01:15". A zero late time shows "-00:00". A magnitude of 3600 s
        // or more shows "+99:99" whatever the sign, and blanks the header.
        minutes = Math.abs(s.hms_TClateTime) / 60;
        seconds = Math.abs(s.hms_TClateTime) % 60;
        if (minutes > 59) {
            tv_late_time.setText("+99:99");
            tv_header_late_time.setText("");
        } else if (s.hms_TClateTime > 0) {
            tv_late_time.setText(String.format("+%02d:%02d", minutes, seconds));
            tv_header_late_time.setText(String.format("+%02d:%02d", minutes, seconds));
        } else if  (s.hms_TClateTime <= 0) {
            tv_late_time.setText(String.format("-%02d:%02d", minutes, seconds));
            tv_header_late_time.setText(String.format("-%02d:%02d", minutes, seconds));
        }

        // Status indicator color
        switch (s.TCstatus) {
            case Calculator.STATUS_FAST:
                color = getResources().getColor(R.color.color_fast);
                break;
            case Calculator.STATUS_MARGIN:
                color = getResources().getColor(R.color.color_margin);
                break;
            case Calculator.STATUS_GOOD:
                color = getResources().getColor(R.color.color_good);
                break;
            case Calculator.STATUS_LATE:
                color = getResources().getColor(R.color.color_late);
                break;
            default:
                color = getResources().getColor(R.color.color_neutral);
                break;
        }

        // Set current status visuals
        if (tv_late_time != null) {
            // The same status colour fills both the late-time field and the toolbar, so a
            // collapsed panel still shows the status.
            tv_late_time.setBackgroundColor(color);
        }
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(color);
        }

        // Caption Late/Fast
        if (tv_late_caption != null) {
            // A zero late time is captioned as fast, which matches the "-" sign shown above.
            if (s.hms_TClateTime > 0) {
                tv_late_caption.setText(R.string.caption_tc_late);
            } else if (s.hms_TClateTime <= 0) {
                tv_late_caption.setText(R.string.caption_tc_fast);
            }
        }

        // Margin time
        if (tv_margin_time != null) {
            tv_margin_time.setText(String.format(mContext.getString(R.string.minutes_format), s.marginMinutes));
        }

        // Distance
        if (et_distance != null) {
            // The section distance is not stored in the status. It is derived each time as finish
            // minus start.
            et_distance.setValue(s.finishDistance - s.startDistance);
        }

        // Norm time
        if (et_norm_time != null) {
            // Norm time is the span from start to finish time as returned by Calculator.timeDiff,
            // and is shown in the same time editor format.
            int normTime = Calculator.timeDiff(s.startTime, s.finishTime);
            et_norm_time.setValue(normTime);
        }

        // Average Speed
        if (tv_average_speed != null) {
            // A non-positive average speed is shown as "---" instead of a number.
            if (s.v_avg > 0) {
                tv_average_speed.setText(
                        String.format(mContext.getString(R.string.kph1_format), s.v_avg)
                );
            } else {
                tv_average_speed.setText("---");
            }
        }

        // Due Speed
        if (tv_due_speed != null) {
            // Due speed is shown only when strictly between 0 and 130. Values outside that range
            // display "---".
            if (s.v_due > 0 && s.v_due < 130) {
                tv_due_speed.setText(
                        String.format(mContext.getString(R.string.kph1_format), s.v_due)
                );
            } else {
                tv_due_speed.setText("---");
            }
        }

    }

    private class EditorListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action is handled, and it returns true whether or not a correction was
            // sent. An empty value, a negative time, or a non-positive norm time is rejected by
            // returning true early, so no correction goes out. Any other action returns false, so
            // default handling continues.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (v == et_start_distance)
                {
                    if (lastStatus != null) {
                        Double d = et_start_distance.getValue();
                        if (d == null)
                            return true;
                        // Moving the start shifts the finish by the same amount, which keeps the
                        // section length. For example, start 10.0 and finish 25.0 with a new start
                        // of 12.0 give a finish of 27.0.
                        double finishDistance = d + (lastStatus.finishDistance - lastStatus.startDistance);
                        adjustStartDistance(d);
                        adjustFinishDistance(finishDistance);
                    }
                } else if (v == et_start_time) {
                    if (lastStatus != null) {
                        Integer t = et_start_time.getValue();
                        if (t == null || t < 0)
                            return true;
                        // Changing the start time moves the finish time so that the previous norm
                        // time between them is kept.
                        int finishTime = t + Calculator.timeDiff(lastStatus.startTime, lastStatus.finishTime);
                        adjustStartTime(t);
                        adjustFinishTime(finishTime);
                    }
                } else if (v == et_distance) {
                    if (lastStatus != null) {
                        Double d = et_distance.getValue();
                        if (d == null)
                            return true;
                        // Editing the section distance changes only the finish, placing it at
                        // start plus the entered distance.
                        adjustFinishDistance(lastStatus.startDistance + d);
                    }
                } else if (v == et_norm_time) {
                    if (lastStatus != null) {
                        Integer t = et_norm_time.getValue();
                        if (t == null || t <= 0)
                            return true;
                        // Editing the norm time changes only the finish time, setting it to start
                        // time plus the entered seconds.
                        adjustFinishTime(lastStatus.startTime + t);
                    }
                } else if (v == et_finish_distance) {
                    // This branch does not check lastStatus, but adjustFinishDistance drops the
                    // value when lastStatus is null.
                    Double d = et_finish_distance.getValue();
                    if (d == null)
                        return true;
                    adjustFinishDistance(d);
                } else if (v == et_finish_time) {
                    Integer t = et_finish_time.getValue();
                    if (t == null || t < 0)
                        return true;
                    adjustFinishTime(t);
                }
                handled = true;
            }
            return handled;
        }
    }

    // Start distance manual correction
    private void adjustStartDistance(double d) {
        if (lastStatus != null) {
            // The index from lastStatus tells the host which row to correct. The new value reaches
            // this fragment only through a later call to update.
            buttonsListener.updateDistance(d, lastStatus.startIndex);
        }
    }

    // Finish distance manual correction
    private void adjustFinishDistance(double d) {
        if (lastStatus != null) {
            buttonsListener.updateDistance(d, lastStatus.finishIndex);
        }
    }

    // Start time manual correction
    private void adjustStartTime(int hms_time) {
        if (lastStatus != null) {
            buttonsListener.updateTime(hms_time, lastStatus.startIndex);
        }
    }

    // Finish time manual correction
    private void adjustFinishTime(int hms_time) {
        if (lastStatus != null) {
            buttonsListener.updateTime(hms_time, lastStatus.finishIndex);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem mi) {
        // Any menu item click is reported as handled, including items other than expand and
        // collapse.
        if (mi == miCollapse)
            adjustVisibility(false);
        else if (mi == miExpand)
            adjustVisibility(true);
        return true;
    }


}
