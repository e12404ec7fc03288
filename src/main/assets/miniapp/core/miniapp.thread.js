// The mini-app framework on the JS thread. A bundle declares its pages with
// Page(path, {data, render(data) -> html, onLoad(query), <event>(obj)}) and its app with App({<event>(obj)}).
// The native side raises events through __thread__.triggerEvent(name, obj); a page's html goes to its
// view through __base__.postPatch(html, pageId).
(function () {
  var pages = {}, live = {}, app = {};
  global.Page = function (path, options) { pages[path] = options || {}; };
  global.App = function (options) { app = options || {}; };

  function render(page) {
    if (typeof page.render === 'function') __base__.postPatch(String(page.render(page.data)), page.pageId);
  }

  function PageInstance(path, pageId) {
    var def = pages[path] || {};
    for (var k in def) this[k] = def[k];
    this.data = JSON.parse(JSON.stringify(def.data || {}));
    this.path = path;
    this.pageId = pageId;
  }
  PageInstance.prototype.setData = function (data) {
    for (var k in data) this.data[k] = data[k];
    render(this);
  };

  __thread__.triggerEvent = function (name, obj) {
    obj = typeof obj === 'string' ? JSON.parse(obj) : (obj || {});
    var pageId = obj.pageId || obj.pageid, page = pageId ? live[pageId] : null;
    if (name === 'navigate' && pageId) {
      page = live[pageId] = new PageInstance(obj.path || '/index', pageId);
      if (typeof page.onLoad === 'function') page.onLoad(obj.query || {});
      render(page);
    } else if (page && typeof page[name] === 'function') {
      page[name](obj);
    }
    if (name === 'navigateBack' && page) delete live[pageId];
    if (typeof app[name] === 'function') app[name](obj);
  };
})();
