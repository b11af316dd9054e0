package z9.om.cred.datalayout

/** The layout of a credential's data; handed to creation templates, which the video ones do not read. */
class DataLayout
