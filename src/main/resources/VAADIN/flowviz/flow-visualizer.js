/*
 * The config editor's flow view (FlowVisualizerWindow): draws the flow model of
 * FlowVisualizationModelSerializer (nodeData, linkData) as an SVG graph in #flowVisualizerLayout,
 * in layers from Start to End, and answers the window's buttons (zoom, orientation, SVG and PNG
 * download). A click on a node shows its properties in the window's info panel.
 */
(function () {
  var SVG_NS = 'http://www.w3.org/2000/svg';
  var NODE_WIDTH = 180, NODE_HEIGHT = 44, LAYER_GAP = 80, ROW_GAP = 30, MARGIN = 20;
  var COLORS = { start: '#2e7d32', end: '#c62828', step: '#1565c0', selection: '#6a1b9a', selectionOption: '#ef6c00' };
  var INFO = { propertyValueSelectedElement: 'title', propertyValueStepId: 'stepId', propertyValuePreCondition: 'preCondition',
    propertyValueSkipCondition: 'skipCondition', propertyValueTagsOnSuccess: 'tagsOnSuccess', propertyValueOptionCondition: 'condition' };
  var state = { model: null, orientation: 'HORIZONTAL', scale: 1, svg: null };

  function el(name, attributes, parent) {
    var node = document.createElementNS(SVG_NS, name);
    Object.keys(attributes).forEach(function (key) { node.setAttribute(key, attributes[key]); });
    if (parent) { parent.appendChild(node); }
    return node;
  }

  // longest path from Start over the sequence links; goto and dynamic step activation links may loop
  function layers(model) {
    var layer = {}, changed = true, rounds = 0;
    model.nodeData.forEach(function (n) { layer[n.key] = 0; });
    var sequence = model.linkData.filter(function (l) { return !l.category; });
    while (changed && rounds++ < model.nodeData.length) {
      changed = false;
      sequence.forEach(function (l) {
        if (layer[l.to] < layer[l.from] + 1) { layer[l.to] = layer[l.from] + 1; changed = true; }
      });
    }
    return layer;
  }

  function positions(model) {
    var layer = layers(model), rows = {}, pos = {};
    model.nodeData.forEach(function (n) {
      var l = layer[n.key], row = rows[l] = (rows[l] === undefined ? 0 : rows[l] + 1);
      var along = MARGIN + l * ((state.orientation === 'HORIZONTAL' ? NODE_WIDTH : NODE_HEIGHT) + LAYER_GAP);
      var across = MARGIN + row * ((state.orientation === 'HORIZONTAL' ? NODE_HEIGHT : NODE_WIDTH) + ROW_GAP);
      pos[n.key] = state.orientation === 'HORIZONTAL' ? { x: along, y: across } : { x: across, y: along };
    });
    return pos;
  }

  function showInfo(node) {
    Object.keys(INFO).forEach(function (id) {
      var label = document.getElementById(id), value = node ? node[INFO[id]] : undefined;
      if (label) { label.textContent = value === undefined ? '-' : [].concat(value).join(', '); }
    });
  }

  function draw() {
    var container = document.getElementById('flowVisualizerLayout');
    if (!container || !state.model) { return; }
    container.innerHTML = '';
    container.style.overflow = 'auto';
    var pos = positions(state.model), width = 0, height = 0;
    Object.keys(pos).forEach(function (k) {
      width = Math.max(width, pos[k].x + NODE_WIDTH + MARGIN); height = Math.max(height, pos[k].y + NODE_HEIGHT + MARGIN);
    });
    var svg = state.svg = el('svg', { xmlns: SVG_NS, width: width * state.scale, height: height * state.scale,
      viewBox: '0 0 ' + width + ' ' + height, 'font-family': 'sans-serif', 'font-size': '12' }, container);
    var marker = el('marker', { id: 'flowArrow', viewBox: '0 0 10 10', refX: '10', refY: '5', markerWidth: '8', markerHeight: '8', orient: 'auto' },
      el('defs', {}, svg));
    el('path', { d: 'M0,0 L10,5 L0,10 z', fill: '#555' }, marker);
    state.model.linkData.forEach(function (l) {
      var a = pos[l.from], b = pos[l.to];
      if (!a || !b) { return; }
      var horizontal = state.orientation === 'HORIZONTAL';
      var x1 = a.x + (horizontal ? NODE_WIDTH : NODE_WIDTH / 2), y1 = a.y + (horizontal ? NODE_HEIGHT / 2 : NODE_HEIGHT);
      var x2 = b.x + (horizontal ? 0 : NODE_WIDTH / 2), y2 = b.y + (horizontal ? NODE_HEIGHT / 2 : 0);
      el('path', { d: 'M' + x1 + ',' + y1 + ' L' + x2 + ',' + y2, fill: 'none', stroke: l.category ? '#888' : '#555',
        'stroke-dasharray': l.category === 'goto' ? '6,4' : (l.category === 'dsa' ? '2,3' : 'none'), 'marker-end': 'url(#flowArrow)' }, svg);
    });
    state.model.nodeData.forEach(function (n) {
      var g = el('g', { transform: 'translate(' + pos[n.key].x + ',' + pos[n.key].y + ')', cursor: 'pointer' }, svg);
      el('rect', { width: NODE_WIDTH, height: NODE_HEIGHT, rx: n.category === 'start' || n.category === 'end' ? 22 : 4,
        fill: '#fff', stroke: COLORS[n.category] || '#555', 'stroke-width': n.interactive ? 3 : 1.5 }, g);
      var text = el('text', { x: NODE_WIDTH / 2, y: NODE_HEIGHT / 2 + 4, 'text-anchor': 'middle', fill: '#222' }, g);
      text.textContent = n.title && n.title.length > 26 ? n.title.substring(0, 25) + '\u2026' : n.title;
      el('title', {}, g).textContent = n.title;
      g.addEventListener('click', function () { showInfo(n); });
    });
  }

  function download(blob, extension) {
    var link = document.createElement('a');
    link.href = URL.createObjectURL(blob);
    link.download = (state.model ? state.model.title : 'flow') + '.' + extension;
    document.body.appendChild(link);
    link.click();
    document.body.removeChild(link);
  }

  function svgBlob() {
    return new Blob([new XMLSerializer().serializeToString(state.svg)], { type: 'image/svg+xml' });
  }

  function zoom(scale) {
    state.scale = Math.max(0.1, Math.min(5, scale));
    draw();
  }

  window.visualizeFlow = function (model, orientation) {
    state.model = model;
    state.orientation = orientation === 'VERTICAL' ? 'VERTICAL' : 'HORIZONTAL';
    state.scale = 1;
    showInfo(null);
    // the window's layout is in the page once the response that opened it has been applied
    setTimeout(draw, 0);
  };
  window.setHorizontalOrientation = function () { state.orientation = 'HORIZONTAL'; draw(); };
  window.setVerticalOrientation = function () { state.orientation = 'VERTICAL'; draw(); };
  window.zoomIn = function () { zoom(state.scale * 1.25); };
  window.zoomOut = function () { zoom(state.scale / 1.25); };
  window.zoomToFit = function () {
    var container = document.getElementById('flowVisualizerLayout');
    var box = state.svg && state.svg.viewBox.baseVal;
    if (container && box && box.width && box.height) {
      zoom(Math.min(container.clientWidth / box.width, container.clientHeight / box.height));
    }
  };
  window.createSvgBlob = function () { if (state.svg) { download(svgBlob(), 'svg'); } };
  window.createPngBlob = function () {
    if (!state.svg) { return; }
    var image = new Image();
    image.onload = function () {
      var canvas = document.createElement('canvas');
      canvas.width = image.width; canvas.height = image.height;
      var context = canvas.getContext('2d');
      context.fillStyle = '#fff'; context.fillRect(0, 0, canvas.width, canvas.height);
      context.drawImage(image, 0, 0);
      canvas.toBlob(function (blob) { download(blob, 'png'); }, 'image/png');
    };
    image.src = URL.createObjectURL(svgBlob());
  };
})();
