package z9.platform

/** What a video platform offers its clients: the class that gives them a VMS's token, by name. */
class VideoCapabilities(val crossAuthenticatorClassName: String)
