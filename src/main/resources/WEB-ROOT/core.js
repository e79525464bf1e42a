// The web pages' core: the logged-in user (Session.User as JSON, null before a login), which
// StaticContentServlet puts in on each request. The web client's modules are not part of this
// server.
var core = { user: '{USER}' };
