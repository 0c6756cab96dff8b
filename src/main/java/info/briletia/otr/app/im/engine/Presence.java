package info.briletia.otr.app.im.engine;

/** The presence of an IM user (EditProfileActivity keeps a field of this type and sets nothing in it). */
public class Presence {
}
