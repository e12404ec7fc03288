// { "framework": "Vue" }
new Vue({
  el: '#root',
  render: function (h) {
    return h('div', { style: { padding: '40px' } }, [h('text', { style: { fontSize: '36px' } }, 'Home')]);
  }
});
