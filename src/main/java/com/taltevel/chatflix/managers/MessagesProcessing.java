/*
 * Helpers for quiz messages held as org.json data. A preprocessing pass tags quiz messages with a
 * multiple_choice flag, option helpers set selected_by_user in place, and the answer check
 * compares selected option IDs with each option's is_correct value. Array and message inputs come
 * through WeakReferences, are read once at the start, and are changed in place.
 */
package com.taltevel.chatflix.managers;

import com.taltevel.chatflix.AlanChatRoom.adapters.CellsHelper;
import com.taltevel.chatflix.AlanChatRoom.model.GeoMessage;
import com.taltevel.chatflix.Enums.MessageType;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesProcessing {
    /// marks quiz messages with more than one correct option as multiple choice
    public static void preProcessMessages(WeakReference<JSONArray> messages_ref) throws JSONException {
        JSONArray messages = messages_ref.get();
        int n_messages = messages.length();
        for (int j=0;j<n_messages;j++)
        {
            JSONObject message = messages.getJSONObject(j);
            // Each message needs an integer message_type; non-quiz types are left untouched.
            MessageType type = MessageType.valueOf(message.getInt("message_type"));
            if (MessageType.isMessageTypeAnyTypeOfQuiz(type))
            {
                JSONArray options = message.getJSONArray("options");
                int n_correct = 0;
                // Counting stops at the second correct option; for example, is_correct values
                // true, false, true reach 2 at index 2, and multiple_choice becomes true.
                for (int opt=0, options_length=options.length(); opt<options_length; opt++) {
                    // is_correct is converted by CellsHelper.toBoolean, so its stored form may be
                    // any JSON value that helper accepts.
                    boolean correct = CellsHelper.toBoolean(options.getJSONObject(opt).get("is_correct"));
                    if (correct) n_correct++;
                    if (n_correct > 1) break;
                }
                message.put("multiple_choice", n_correct > 1);
            }
        }
    }

    /// checks if a quiz message is multiple choice
    public static boolean isQuizMessageMultipleChoice(WeakReference<GeoMessage> message) throws JSONException {
        // Reads the same multiple_choice key that preProcessMessages writes; getBoolean throws
        // when the key is missing.
        return message.get().getBoolean("multiple_choice");
    }

    /// sets selected_by_user on every option
    public static void setAllOptions(WeakReference<JSONArray> options_ref, boolean selected) throws JSONException {
        JSONArray options = options_ref.get();
        int n_options = options.length();
        for(int i=0; i<n_options; i++) {
            JSONObject option = options.getJSONObject(i);
            option.put("selected_by_user", selected);
        }
    }

    /// find an option with specified ID in an array of options
    public static JSONObject optionWithID(String option_id, WeakReference<JSONArray> from_options_ref) throws JSONException {
        JSONArray from_options = from_options_ref.get();
        int options_length = from_options.length();
        for (int i = 0; i < options_length; i++) {
            JSONObject from_option = from_options.getJSONObject(i);
            if (from_option.getString("id").equals(option_id)) {
                return from_option;
            }
        }
        // Null means no option had a matching id, which setAsSelectedBool treats as nothing to
        // change.
        return null;
    }

    /// sets "selected_by_user" variable for an option with ID
    public static void setAsSelectedBool(boolean selected, String option_id, WeakReference<JSONArray> from_options) throws JSONException {
        JSONObject option = MessagesProcessing.optionWithID(option_id, from_options);
        if (option != null) option.put("selected_by_user", selected);
    }

    /// checks from an option array and a selected options array if the selected objects match the answers
    public static boolean didAnswerQuizRightForAllOptions(JSONArray options, JSONArray selected_options) throws JSONException {
        // Every option must match: a correct option must be selected and an incorrect one must not
        // be. For example, with options A correct and B wrong, selecting only A passes, while A
        // plus B or none fails. Selected IDs not found among the options are ignored.
        for (int i=0; i<options.length(); i++ ) {
            JSONObject option = options.getJSONObject(i);
            String id = option.getString("id");
            boolean correct_selection = CellsHelper.toBoolean(option.get("is_correct"));
            if (!MessagesProcessing.didGetSelectionRightForOptionID(id, correct_selection, selected_options)) {
                return false;
            }
        }
        return true;
    }

    private static boolean didGetSelectionRightForOptionID(String id, boolean correct_selection, JSONArray selected_options) throws JSONException
    {
        boolean selected = MessagesProcessing.didSelectOptionWithID(id, selected_options);
        return (selected == correct_selection);
    }

    private static boolean didSelectOptionWithID(String id, JSONArray selected_options) throws JSONException {
        // Linear scan of the selected array for each option, so the check costs options times
        // selections.
        for(int j=0; j <selected_options.length(); j++ ) {
            if (id.equals(selected_options.getJSONObject(j).getString("id"))) {
                return true;
            }
        }
        return false;
    }
}
