package me.papa.fragment;

final class FillInPasswordFragment$6 extends BaseFragment.StandardActionBar {


	@Override
	public final boolean isHomeEnabled() {
		return true;
	}

	@Override
    public final boolean hasBackButton() {
		return false;
	}

	@Override
	public final String getTitle() {
		// Sources 7 and 11 get one title. Every other source gets the other.
		switch (outerFragment.bindSource) {
		case 7:
		case 11:
			return outerFragment.getString(2131558897);
		default:
			return outerFragment.getString(2131558898);
		}
	}

	final FillInPasswordFragment outerFragment;

	FillInPasswordFragment$6(FillInPasswordFragment p1, BaseFragment p2) {
		p2.super();
		this.outerFragment = p1;
	}
}
