package me.papa.enumeration;

/**
 * The page PublishActivity opens, passed as INTENT_EXTRA_PUBLISH_TYPE.
 */
public enum PublishType {
    Bridge(0),
    XiamiMusic(1),
    PrepareRecord(2),
    LocalMusic(3),
    RecommendMusic(4),
    PrepareImage(5),
    PublishCamera(6),
    Gallery(7),
    PickImage(8),
    ClipMusic(9),
    Commit(10),
    AddTag(11),
    Draft(12),
    // the in-app camera as PublisherHelper names it: PublishActivity opens it as PublishCamera
    Camera(6),
    TextTemplate(14),
    Record(15),
    ChooseMusic(16),
    SelectMusic(17),
    Submit(18),
    SearchXiami(19);

    private int value;

    private PublishType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
