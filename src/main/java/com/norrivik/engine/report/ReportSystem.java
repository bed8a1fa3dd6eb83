/*
 * Sends report calls out to a list of delegate objects. The delegates are built by reflection from
 * class names and kept in the order they were registered. Each name may appear only once, and
 * delegateName is the key. Lifecycle and consent calls go straight to each delegate in turn. Event
 * and user-info calls wrap each delegate in its own try/catch, so a failing delegate is logged and
 * the rest still receive the call. Calls with parameters merge the shared predefined parameters
 * with the per-call map. onDestroy empties the list, so later calls reach no delegate until new
 * ones are registered.
 */
package com.norrivik.engine.report;

import android.content.Context;

import com.norrivik.engine.Log;
import com.norrivik.engine.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportSystem
{
    private final static String CLASS_TAG = "ReportSystem";

    /**
     * Order here is the order in which every forwarding loop calls the delegates. Names stay
     * unique only because both constructors add through registerReportDelegate.
     */
    private List<iReportDelegate> m_report_delegates = new
        ArrayList<iReportDelegate>();
    /**
     * These are copied into every parameterized event. Entries are never removed, and put replaces
     * an earlier value for the same key.
     */
    private Map<String, String> m_predefined_parameters = new
        HashMap<String, String>();

    @SuppressWarnings("unchecked")
    public ReportSystem(Context context)
    {
        // Each entry must be a fully qualified class name with a public no-argument constructor
        // that implements iReportDelegate. Any failure, such as class not found, instantiation
        // failure or ClassCastException, goes to Error.processException, and the loop moves on to
        // the next name.
        String report_delegates[] =
            context.getResources().getStringArray(R.array.report_delegates);
        for (String delegate : report_delegates) {
            try {
                Class delegate_class = Class.forName(delegate);
                iReportDelegate report_delegate =
                    (iReportDelegate)delegate_class.newInstance();
                registerReportDelegate(report_delegate);
            } catch (Exception e) {
                com.norrivik.engine.Error.processException(e);
            }
        }
    }

    /**
     * Same reflective loading as the Context constructor, but without a resource lookup, and
     * failures are dropped without logging.
     */
    public ReportSystem(String report_delegates[])
    {
        for (String delegate : report_delegates) {
            try {
                Class delegate_class = Class.forName(delegate);
                iReportDelegate report_delegate =
                    (iReportDelegate)delegate_class.newInstance();
                registerReportDelegate(report_delegate);
            } catch (Exception e) {}
        }
    }

    /**
     * Compares names with a linear scan. On a match the new delegate is not added, an error is
     * logged and false is returned, so the first delegate registered under a name keeps its place.
     */
    public boolean registerReportDelegate(iReportDelegate report_delegate)
    {
        boolean duplicate = false;
        for (iReportDelegate currentDelegate : m_report_delegates) {
            duplicate = currentDelegate.delegateName().equals(
                report_delegate.delegateName());
            if(duplicate)
                break;
        }

        if(!duplicate)
            m_report_delegates.add(report_delegate);
        else
            Log.e(CLASS_TAG, String.format(
                "Duplicate report delegate with name %s",
                    report_delegate.delegateName()));

        return !duplicate;
    }

    /**
     * Lookup goes through getDelegate, which logs an error when the name is absent. The method
     * returns true only if a delegate was found and removed.
     */
    public boolean unregisterReportDelegate(String name)
    {
        iReportDelegate report_delegate = getDelegate(name);
        if(report_delegate != null)
            m_report_delegates.remove(report_delegate);

        return report_delegate != null;
    }

    /**
     * Removes by object equality. It returns true for any non-null argument, even one that was
     * never registered.
     */
    public boolean unregisterReportDelegate(iReportDelegate report_delegate)
    {
        if(report_delegate != null)
            m_report_delegates.remove(report_delegate);

        return report_delegate != null;
    }

    /**
     * Returns the first delegate whose name equals the argument, or null after logging an error.
     */
    public iReportDelegate getDelegate(String name)
    {
        boolean found = false;
        iReportDelegate report_delegate = null;
        for (iReportDelegate currentDelegate : m_report_delegates) {
            report_delegate = currentDelegate;
            found = report_delegate.delegateName().equals(name);
            if(found)
                break;
        }

        // The loop variable still holds the last delegate visited after a miss, so it must be
        // reset here.
        if(!found) {
            report_delegate = null;
            Log.e(CLASS_TAG, String.format(
                "There is no registered report delegate with name %s",
                    name));
        }

        return report_delegate;
    }

    /**
     * The lifecycle forwards have no try/catch, so an exception from one delegate skips the
     * delegates after it and reaches the caller.
     */
    public void onCreate(Context context)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.onCreate(context);
        }
    }

    public void onStart(Context context)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.onStart(context);
        }
    }

    public void onResume(Context context)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.onResume(context);
        }
    }

    public void onPause(Context context)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.onPause(context);
        }
    }

    public void onStop(Context context)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.onStop(context);
        }
    }

    /**
     * Clears the list without forwarding the call to any delegate, and the context is not used.
     * Every later forwarding call becomes a no-op.
     */
    public void onDestroy(Context context)
    {
        m_report_delegates.clear();
    }

    /**
     * Only the four methods that take a params map read these values.
     */
    public void addPredefinedParameter(String key, String value)
    {
        m_predefined_parameters.put(key, value);
    }

    public void applicationDidBecomeActive()
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.applicationDidBecomeActive();
        }
    }

    public void applicationDidEnterBackground()
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.applicationDidEnterBackground();
        }
    }

    // Event reporting
    public void logEvent(String name, int event_type)
    {
        // Each delegate gets its own try/catch, so an exception is logged with the delegate's name
        // and the event name, and the loop continues.
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.logEvent(name, event_type);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::logEvent(%s): %s",
                        report_delegate.delegateName(), name, e.toString()));
            }
        }
    }

    public void logFormatEvent(String format, int event_type,
        List<String> components)
    {
        // The components become the varargs array. For example, "level %s score %s" with
        // ["3","120"] gives "level 3 score 120". A null list passes a single null, so the first %s
        // prints "null". Too few components throws from String.format before any delegate is
        // called.
        String message = String.format(format, components != null
            ? components.toArray() : new Object[] { null });
        logEvent(message, event_type);
    }

    public void logEventWithParameters(String name, int event_type,
        Map<String, String> params)
    {
        // Copying keeps the shared predefined map unchanged. Because putAll runs second, per-call
        // values win: predefined {"a":"1"} plus params {"a":"2"} sends "2". A null params map
        // throws NullPointerException here, before any delegate runs. The same merged map instance
        // goes to every delegate.
        Map<String, String> parameters= new
            HashMap<String, String>(m_predefined_parameters);
        parameters.putAll(params);
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.logEventWithParameters(
                    name, event_type, parameters);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::logEventWithParameters(%s): %s",
                        report_delegate.delegateName(), name, e.toString()));
            }
        }
    }

    public void logTimedEvent(String name, int event_type)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.logTimedEvent(name, event_type);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::logTimedEvent(%s): %s",
                        report_delegate.delegateName(), name, e.toString()));
            }
        }
    }

    public void logTimedEventWithParameters(String name, int event_type,
        Map<String, String> params)
    {
        // Same merge as logEventWithParameters, with per-call keys overriding predefined ones.
        Map<String, String> parameters= new
            HashMap<String, String>(m_predefined_parameters);

        parameters.putAll(params);
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.logTimedEventWithParameters(
                    name, event_type, parameters);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::logTimedEventWithParameters(%s): %s",
                        report_delegate.delegateName(), name, e.toString()));
            }
        }
    }

    public void logEndTimedEvent(String name, int event_type)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.logEndTimedEvent(name, event_type);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::logEndTimedEvent(%s): %s",
                        report_delegate.delegateName(), name, e.toString()));
            }
        }
    }

    public void endTimedEventWithParameters(String name, int event_type,
        Map<String, String> params)
    {
        // Same merge as the other parameterized methods.
        Map<String, String> parameters= new
            HashMap<String, String>(m_predefined_parameters);
        parameters.putAll(params);
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.endTimedEventWithParameters(
                    name, event_type, parameters);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::endTimedEventWithParameters(%s): %s",
                        report_delegate.delegateName(), name, e.toString()));
            }
        }
    }

    // user info
    public void setUserProperty(String key, String value)
    {
        // The error log includes both key and value to identify the failing call.
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.setUserProperty(key, value);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format(
                    "%s::setUserProperty(%s, %s): %s",
                        report_delegate.delegateName(),
                        key, value, e.toString()));
            }
        }
    }

    public void setScreen(String screen)
    {
        for (iReportDelegate report_delegate : m_report_delegates) {
            try {
                report_delegate.setScreen(screen);
            } catch(Exception e) {
                Log.e(CLASS_TAG, String.format("%s::setScreen(%s): %s",
                    report_delegate.delegateName(), screen, e.toString()));
            }
        }
    }

    // gdpr
    public void setGDPRConsent(boolean consent)
    {
        // Unlike the event methods, this loop has no try/catch, so one delegate's exception stops
        // consent from reaching the delegates after it.
        for (iReportDelegate report_delegate : m_report_delegates) {
            report_delegate.setGDPRConsent(consent);
        }
    }
}
