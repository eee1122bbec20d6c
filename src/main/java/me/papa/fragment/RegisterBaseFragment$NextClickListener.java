/*
 * Validates the name and description when Next is tapped, first copying both into the fragment;
 * the first rule that fails toasts its message and stops, and only valid input reaches
 * onInputValid.
 */
package me.papa.fragment;

import android.view.View;

import me.papa.AppContext;
import me.papa.R;
import me.papa.utils.Toaster;

final class RegisterBaseFragment$NextClickListener implements View.OnClickListener
{
    @Override
    public final void onClick(View v)
    {
        owner.username = owner.usernameInput.getText().toString();
        owner.description = owner.descriptionInput.getText().toString();
        // The blank check uses the trimmed name, so "   " fails here, while the 30-character limit
        // below counts the untrimmed text.
        if (owner.username.trim().length() <= 0)
        {
            Toaster.show(AppContext.getContext(), R.string.username_too_short);
            return;
        }
        if (owner.username.length() > 30)
        {
            Toaster.show(AppContext.getContext(), R.string.username_too_long);
            return;
        }
        if (owner.description.length() > 150)
        {
            Toaster.show(AppContext.getContext(), R.string.usersignature_too_long);
            return;
        } else
        {
            owner.onInputValid();
            return;
        }
    }
    
    final RegisterBaseFragment owner;
    
    RegisterBaseFragment$NextClickListener(RegisterBaseFragment owner)
    {
        super();
        this.owner = owner;
    }
}
